/*
 * Builds one flavor-specific object per call for a fixed list of base classes. create finds the
 * block for the requested class, asks the shared resolver for the current flavor string, and calls
 * the constructor of the matching _CRO or _Garvelin class. When the class is initialized, its
 * single instance is registered with FactoryRegistry. The static resolver stays null until
 * setResolver is called, so setResolver must run before the first create. Inside each block the
 * positional arguments are checked by runtime type against a fixed list of accepted shapes, in
 * which null values may only follow the supplied ones. A shape outside that list raises
 * IllegalArgumentException.
 */
package flavor;

import android.app.Application;
import android.content.Context;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.library.servertasks.EversenseDisconnectApi;
import com.garvelin.library.servertasks.IGlucoseDisconnectApi;
import com.garvelin.logbook.activity.LogbookBaseActivity;
import com.garvelin.logbook.ftue.FtueManager;
import com.garvelin.logbook.ftue.GarvelinFtueManager;
import com.garvelin.logbook.ftue.GarvelinLoginManager;
import com.garvelin.logbook.ftue.LoginManager;
import com.garvelin.logbook.utility.AssetsUtil;
import com.garvelin.logbook.utility.AssetsUtil_CRO;
import com.garvelin.logbook.utility.AssetsUtil_Garvelin;
import com.garvelin.logbook.viewmodel.AboutActivityViewModel;
import com.garvelin.logbook.viewmodel.AboutActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.AboutActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.BaseHomeFragmentViewModel;
import com.garvelin.logbook.viewmodel.BaseHomeFragmentViewModel_CRO;
import com.garvelin.logbook.viewmodel.ConfirmInformationViewModel;
import com.garvelin.logbook.viewmodel.ConfirmInformationViewModel_CRO;
import com.garvelin.logbook.viewmodel.ConfirmInformationViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.HelpActivityViewModel;
import com.garvelin.logbook.viewmodel.HelpActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.HelpActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.HomeFragmentViewModel;
import com.garvelin.logbook.viewmodel.HomeFragmentViewModel_CRO;
import com.garvelin.logbook.viewmodel.HomeFragmentViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.LoginActivityViewModel;
import com.garvelin.logbook.viewmodel.LoginActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.LoginActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.MainActivityViewModel;
import com.garvelin.logbook.viewmodel.MainActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.MainActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.PreSignupActivityViewModel;
import com.garvelin.logbook.viewmodel.PreSignupActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.PreSignupActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.SettingsFragmentViewModel;
import com.garvelin.logbook.viewmodel.SettingsFragmentViewModel_CRO;
import com.garvelin.logbook.viewmodel.SettingsFragmentViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.SignupActivityViewModel;
import com.garvelin.logbook.viewmodel.SignupActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.SignupActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.WelcomeKitActivityViewModel;
import com.garvelin.logbook.viewmodel.WelcomeKitActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.WelcomeKitActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.event.AddFoodSpeechActivityViewModel;
import com.garvelin.logbook.viewmodel.event.AddFoodSpeechActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.event.AddFoodSpeechActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.ftue.ForgotPasswordActivityViewModel;
import com.garvelin.logbook.viewmodel.ftue.ForgotPasswordActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.ftue.ForgotPasswordActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel;
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.ftue.NovoPostLoginActivityViewModel;
import com.garvelin.logbook.viewmodel.ftue.NovoPostLoginActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.ftue.NovoPostLoginActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.ftue.RootRiskConsentActivityViewModel;
import com.garvelin.logbook.viewmodel.ftue.RootRiskConsentActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.ftue.RootRiskConsentActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.sync.SyncSplashActivityViewModel;
import com.garvelin.logbook.viewmodel.sync.SyncSplashActivityViewModel_CRO;
import com.garvelin.logbook.viewmodel.sync.SyncSplashActivityViewModel_Garvelin;
import com.garvelin.logbook.viewmodel.sync.SyncSplashViewModel;
import com.garvelin.logbook.viewmodel.sync.SyncSplashViewModel_CRO;
import com.garvelin.logbook.viewmodel.sync.SyncSplashViewModel_Garvelin;
import com.garvelin.networking.CloudConnectionsApi;

/**
 * The only instance this file creates is the one the static block passes to FactoryRegistry. The
 * private constructor and the final modifier keep other code from adding a second instance or a
 * subclass. All state lives in static fields, so even a second instance would share the same
 * resolver.
 */
final class FlavorFactory implements ProcrastinatingObjectFactory {

    /**
     * A compile-time constant, so Java copies its value into each class that reads it. Changing it
     * requires recompiling those readers as well as this file.
     */
    public static final int flavorId = 0;
    /**
     * Shared by all instances and null until setResolver runs. It is read again on every create
     * call, so swapping it changes which flavor later calls build but leaves objects already
     * returned untouched.
     */
    private static FlavorResolver resolver;

    static {
        // Runs once, when the class is initialized, so registration is a side effect of the class
        // being loaded and used rather than of any explicit call. The instance handed over here
        // has no resolver yet, and its create calls fail with NullPointerException until
        // setResolver has been called on it.
        FactoryRegistry.register(new FlavorFactory());
    }

    /**
     * Private so that only this class can construct it, which in this code means only the static
     * block above.
     */
    private FlavorFactory() {
        // Do nothing
    }

    /**
     * Callers must pass the exact base class. Matching uses Class.equals, so a subclass or a
     * concrete _CRO or _Garvelin class is not recognized and falls through to the final throw. Any
     * type block that matches always returns, even when it built nothing, so the final throw is
     * reached only for unlisted types.
     */
    @Override
    public Object create(Class type, Object... args) {
        // In every block, a flavor string other than "CRO" or "Garvelin" skips the switch and
        // returns null. The match is case-sensitive, so "cro" also yields null. If resolve()
        // returns null, the String switch throws NullPointerException.
        if (AssetsUtil.class.equals(type)) {
            // Every block below follows this pattern: a null result, one switch on the flavor
            // string, one constructor call per case, and a return that ends create whatever the
            // switch did.
            Object object = null;
            // The flavor is read before any argument is looked at. An unset resolver therefore
            // fails with NullPointerException even for arguments that would otherwise be rejected
            // with IllegalArgumentException.
            switch (resolver.resolve()) {
                case "CRO":
                    // This is a no-argument type. create(AssetsUtil.class) with nothing after the
                    // class passes an empty array, and create(AssetsUtil.class, (Object[]) null)
                    // passes a null array; both build the object. create(AssetsUtil.class,
                    // (Object) null) passes a one-element array holding null, so its length is 1
                    // and it throws.
                    if (args == null || args.length == 0) {
                        object = new AssetsUtil_CRO();
                    } else {
                        // Concatenating an array uses the array's default toString, its type and
                        // identity hash, so this message names the array instance rather than
                        // listing the values it held. The same holds for every message of this
                        // form below.
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args == null || args.length == 0) {
                        object = new AssetsUtil_Garvelin();
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            // The declared return type is Object, so callers cast the result themselves; nothing
            // here checks it against type.
            return object;
        }
        // Both flavors build the same GarvelinFtueManager, so the two cases differ only in the
        // strings they match.
        if (FtueManager.class.equals(type)) {
            // args[0] and args[1] are read without a length check. An empty array raises
            // ArrayIndexOutOfBoundsException and a null array raises NullPointerException rather
            // than IllegalArgumentException. Elements after index 1 are never read and are
            // ignored.
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // instanceof is false for null, so this test passes only when both values are
                    // present and of the right types; the null shapes need the later tests. Trace
                    // {activity, null}: this test fails on args[1], the next fails because args[0]
                    // is not null, and the third builds GarvelinFtueManager(activity, null).
                    if (args[0] instanceof LogbookBaseActivity && args[1] instanceof GKUser.EnrollmentType) {
                        object = new GarvelinFtueManager(((LogbookBaseActivity)args[0]), ((GKUser.EnrollmentType)args[1]));
                    } else if (args[0] == null && args[1] == null) {
                        object = new GarvelinFtueManager(null,null);
                    } else if (args[0] instanceof LogbookBaseActivity && args[1] == null) {
                        object = new GarvelinFtueManager(((LogbookBaseActivity)args[0]),null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    // The same three tests as the CRO case, so a change to the accepted shapes has
                    // to be made in both cases to keep the flavors in step.
                    if (args[0] instanceof LogbookBaseActivity && args[1] instanceof GKUser.EnrollmentType) {
                        object = new GarvelinFtueManager(((LogbookBaseActivity)args[0]), ((GKUser.EnrollmentType)args[1]));
                    } else if (args[0] == null && args[1] == null) {
                        object = new GarvelinFtueManager(null,null);
                    } else if (args[0] instanceof LogbookBaseActivity && args[1] == null) {
                        object = new GarvelinFtueManager(((LogbookBaseActivity)args[0]),null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // As with FtueManager, both flavors build GarvelinLoginManager. Three elements are required.
        if (LoginManager.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // Accepted shapes fill from the left: (activity, s1, s2), (null, null, null),
                    // (activity, null, null) and (activity, s1, null). Trace {activity, null,
                    // "x"}: this test fails on args[1], the second on args[0], the third on
                    // args[2] and the fourth on args[1], so the call throws.
                    if (args[0] instanceof LogbookBaseActivity && args[1] instanceof String && args[2] instanceof String) {
                        object = new GarvelinLoginManager(((LogbookBaseActivity)args[0]), ((String)args[1]), ((String)args[2]));
                    } else if (args[0] == null && args[1] == null && args[2] == null) {
                        object = new GarvelinLoginManager(null,null, null);
                    } else if (args[0] instanceof LogbookBaseActivity && args[1] == null && args[2] == null) {
                        object = new GarvelinLoginManager(((LogbookBaseActivity)args[0]),null, null);
                    } else if (args[0] instanceof LogbookBaseActivity && args[1] instanceof String && args[2] == null) {
                        // Each of the four conditions pins every element, so at most one can hold
                        // for any input and their order does not change which constructor runs.
                        object = new GarvelinLoginManager(((LogbookBaseActivity)args[0]), ((String)args[1]),null);
                    } else {
                        // A String in either later slot is accepted only after an activity, so
                        // {null, "a", "b"} also ends here.
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof LogbookBaseActivity && args[1] instanceof String && args[2] instanceof String) {
                        object = new GarvelinLoginManager(((LogbookBaseActivity)args[0]), ((String)args[1]), ((String)args[2]));
                    } else if (args[0] == null && args[1] == null && args[2] == null) {
                        object = new GarvelinLoginManager(null,null, null);
                    } else if (args[0] instanceof LogbookBaseActivity && args[1] == null && args[2] == null) {
                        object = new GarvelinLoginManager(((LogbookBaseActivity)args[0]),null, null);
                    } else if (args[0] instanceof LogbookBaseActivity && args[1] instanceof String && args[2] == null) {
                        object = new GarvelinLoginManager(((LogbookBaseActivity)args[0]), ((String)args[1]),null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // This is the first of several single-argument blocks that accept a Context or null at
        // index 0 and build the flavor's own class. Only args[0] is read, so extra elements pass
        // unchecked. An empty array raises ArrayIndexOutOfBoundsException rather than
        // IllegalArgumentException.
        if (AddFoodSpeechActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // Any Context subtype passes, Activity and Application included. A value of
                    // any other type, such as a String, fails both tests and reaches the throw.
                    if (args[0] instanceof Context) {
                        object = new AddFoodSpeechActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new AddFoodSpeechActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new AddFoodSpeechActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new AddFoodSpeechActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // This follows the same empty-or-null rule as AssetsUtil. Passing any element, even a
        // Context, throws, because only no-argument constructors are called here.
        if (PreSignupActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args == null || args.length == 0) {
                        object = new PreSignupActivityViewModel_CRO();
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args == null || args.length == 0) {
                        object = new PreSignupActivityViewModel_Garvelin();
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Context or null at index 0, exactly as in the block above.
        if (HomeFragmentViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // Trace with args = {activity}: this test holds,
                    // HomeFragmentViewModel_CRO(activity) is built, and break leaves the switch so
                    // the block returns it.
                    if (args[0] instanceof Context) {
                        object = new HomeFragmentViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new HomeFragmentViewModel_CRO(null);
                    } else {
                        // Thrown, for example, for args = {"home"}, since a String is neither a
                        // Context nor null.
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new HomeFragmentViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new HomeFragmentViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        if (LoginActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // The cast cannot throw ClassCastException, because the instanceof test on the
                    // same value has just proved its type. The same holds for every cast that
                    // follows an instanceof in this method.
                    if (args[0] instanceof Context) {
                        object = new LoginActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new LoginActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new LoginActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new LoginActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Unlike the no-argument blocks, this one needs a non-null, non-empty array even when the
        // intended value is null. create(ConfirmInformationViewModel.class, (Object) null) works
        // because it passes {null}.
        if (ConfirmInformationViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new ConfirmInformationViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new ConfirmInformationViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new ConfirmInformationViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new ConfirmInformationViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // When the flavor string matches neither case, no case runs and args is never read. Even a
        // null or empty array then returns null here without an exception.
        if (HelpActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new HelpActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new HelpActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new HelpActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new HelpActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // This differs from the FtueManager block above: this type has a separate class for each
        // flavor and is built from a single Context or null.
        if (FtueActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new FtueActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new FtueActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new FtueActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new FtueActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Same Context-or-null shape. Elements after index 0 are ignored here too, so {context,
        // "x"} builds the object without complaint.
        if (NovoPostLoginActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new NovoPostLoginActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new NovoPostLoginActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new NovoPostLoginActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new NovoPostLoginActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Context-or-null shape again; the two cases differ only in the class they construct.
        if (ForgotPasswordActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new ForgotPasswordActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new ForgotPasswordActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new ForgotPasswordActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new ForgotPasswordActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Same shape. A non-Context value at index 0, such as an Integer, throws
        // IllegalArgumentException in either flavor.
        if (RootRiskConsentActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new RootRiskConsentActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new RootRiskConsentActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new RootRiskConsentActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new RootRiskConsentActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Only the CRO case exists here. When the resolver reports "Garvelin" or any other name,
        // this returns null instead of throwing.
        if (BaseHomeFragmentViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // The CRO shape is the usual Context-or-null one, so only the flavor decides
                    // whether this block builds anything; the arguments do not.
                    if (args[0] instanceof Context) {
                        object = new BaseHomeFragmentViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new BaseHomeFragmentViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Context or null at index 0; a null args array fails with NullPointerException on the
        // index read in either case.
        if (SettingsFragmentViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new SettingsFragmentViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new SettingsFragmentViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new SettingsFragmentViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new SettingsFragmentViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        if (SyncSplashActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // This needs an Application rather than any Context. An Activity at index 0 is
                    // a Context but not an Application, so it fails this test and the call throws
                    // IllegalArgumentException.
                    if (args[0] instanceof Application) {
                        object = new SyncSplashActivityViewModel_CRO(((Application)args[0]));
                    } else if (args[0] == null ) {
                        object = new SyncSplashActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Application) {
                        object = new SyncSplashActivityViewModel_Garvelin(((Application)args[0]));
                    } else if (args[0] == null ) {
                        object = new SyncSplashActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Four slots, args[0] to args[3], are read, so the array needs at least four elements.
        // Accepted shapes fill from the left with trailing nulls: all four typed, all null,
        // Application alone, Application with CloudConnectionsApi, and those two plus the third
        // value.
        if (SyncSplashViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    // Trace {app, cloudApi, null, glucoseApi}: this test fails on args[2], the
                    // all-null test on args[0], the next two on args[1] and args[3], and the last
                    // on args[2], so the call throws. A value is accepted only when every earlier
                    // slot is filled.
                    if (args[0] instanceof Application && args[1] instanceof CloudConnectionsApi && args[2] instanceof EversenseDisconnectApi && args[3] instanceof IGlucoseDisconnectApi) {
                        object = new SyncSplashViewModel_CRO(((Application)args[0]), ((CloudConnectionsApi)args[1]), ((EversenseDisconnectApi)args[2]), ((IGlucoseDisconnectApi)args[3]));
                    } else if (args[0] == null && args[1] == null && args[2] == null && args[3] == null) {
                        object = new SyncSplashViewModel_CRO(null,null, null, null);
                    } else if (args[0] instanceof Application && args[1] == null && args[2] == null && args[3] == null) {
                        // Trace {app, null, null, null}: the first test fails on args[1] and the
                        // all-null test on args[0]. This one matches, so
                        // SyncSplashViewModel_CRO(app, null, null, null) is built.
                        object = new SyncSplashViewModel_CRO(((Application)args[0]),null, null, null);
                    } else if (args[0] instanceof Application && args[1] instanceof CloudConnectionsApi && args[2] == null && args[3] == null) {
                        object = new SyncSplashViewModel_CRO(((Application)args[0]), ((CloudConnectionsApi)args[1]),null, null);
                    } else if (args[0] instanceof Application && args[1] instanceof CloudConnectionsApi && args[2] instanceof EversenseDisconnectApi && args[3] == null) {
                        // This is the only shape that leaves the fourth slot empty while the other
                        // three are filled. A fourth value without the third before it is never
                        // accepted.
                        object = new SyncSplashViewModel_CRO(((Application)args[0]), ((CloudConnectionsApi)args[1]), ((EversenseDisconnectApi)args[2]), null);
                    } else {
                        // Also reached when args[0] is a Context that is not an Application, since
                        // every non-null shape starts with that instanceof test.
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    // This uses the same argument shapes as the CRO case, with the Garvelin
                    // implementation built instead.
                    if (args[0] instanceof Application && args[1] instanceof CloudConnectionsApi && args[2] instanceof EversenseDisconnectApi && args[3] instanceof IGlucoseDisconnectApi) {
                        object = new SyncSplashViewModel_Garvelin(((Application)args[0]), ((CloudConnectionsApi)args[1]), ((EversenseDisconnectApi)args[2]), ((IGlucoseDisconnectApi)args[3]));
                    } else if (args[0] == null && args[1] == null && args[2] == null && args[3] == null) {
                        object = new SyncSplashViewModel_Garvelin(null,null, null, null);
                    } else if (args[0] instanceof Application && args[1] == null && args[2] == null && args[3] == null) {
                        object = new SyncSplashViewModel_Garvelin(((Application)args[0]),null, null, null);
                    } else if (args[0] instanceof Application && args[1] instanceof CloudConnectionsApi && args[2] == null && args[3] == null) {
                        object = new SyncSplashViewModel_Garvelin(((Application)args[0]), ((CloudConnectionsApi)args[1]),null, null);
                    } else if (args[0] instanceof Application && args[1] instanceof CloudConnectionsApi && args[2] instanceof EversenseDisconnectApi && args[3] == null) {
                        object = new SyncSplashViewModel_Garvelin(((Application)args[0]), ((CloudConnectionsApi)args[1]), ((EversenseDisconnectApi)args[2]), null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Another no-argument block: a null or empty args builds the object, and any element
        // throws.
        if (SignupActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args == null || args.length == 0) {
                        object = new SignupActivityViewModel_CRO();
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args == null || args.length == 0) {
                        object = new SignupActivityViewModel_Garvelin();
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Context or null at index 0. A null array fails with NullPointerException on the args[0]
        // read, not with IllegalArgumentException.
        if (MainActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new MainActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new MainActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new MainActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new MainActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Trace {null}: args[0] instanceof Context fails, args[0] == null holds, and the flavor's
        // class is built with a null Context.
        if (AboutActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new AboutActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new AboutActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new AboutActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new AboutActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // This is the last listed type. A new type needs its own block before the final throw, or
        // create reports it as unsupported.
        if (WelcomeKitActivityViewModel.class.equals(type)) {
            Object object = null;
            switch (resolver.resolve()) {
                case "CRO":
                    if (args[0] instanceof Context) {
                        object = new WelcomeKitActivityViewModel_CRO(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new WelcomeKitActivityViewModel_CRO(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
                case "Garvelin":
                    if (args[0] instanceof Context) {
                        object = new WelcomeKitActivityViewModel_Garvelin(((Context)args[0]));
                    } else if (args[0] == null ) {
                        object = new WelcomeKitActivityViewModel_Garvelin(null);
                    } else {
                        throw new IllegalArgumentException("Cannot find constructor with provided args: " + args.toString());
                    }
                    break;
            }
            return object;
        }
        // Reached only when type matched no block, including when type is null, because each test
        // calls equals on a class literal and that returns false for null. The message appends the
        // Class's toString form, or the text null.
        throw new IllegalArgumentException("Unable to find flavors for class: " + type);
    }

    @Override
    public void setResolver(FlavorResolver flavorResolver) {
        // Writes the shared static field, so the resolver applies to every later create on any
        // instance. No null check is made, so passing null makes later create calls fail with
        // NullPointerException again.
        resolver = flavorResolver;
    }

    @Override
    public FlavorResolver getResolver() {
        // Returns whatever setResolver last stored, or null if it has never been called.
        return resolver;
    }

}
