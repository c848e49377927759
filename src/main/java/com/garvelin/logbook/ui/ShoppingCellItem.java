/*
 * A selectable row in a hardware purchase list, built from a type key, a device list, a product
 * variant id and a price. The type key picks the title, the image and its size, and whether the
 * row has a checkbox. The description lists device names, except for the adapter type, which uses
 * fixed text. The data constructor inflates and fills the layout at once, while instances built
 * from XML attributes have no type and stay unfilled. Checkbox changes are reported to the
 * listener, and equality compares only the type.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.data.models.device.DeviceList;
import com.garvelin.i18n.LocaleUtility;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;

import java.util.List;

import app.preferences.AppPreferences;

public class ShoppingCellItem extends LinearLayout {

	/**
	 * These type keys are compared with equals, so a matching string from anywhere selects the
	 * same title, image and size.
	 */
	public static final String USB_C = "usbC";
	public static final String MSB = "meterSyncBlue";
	public static final String MICRO_TO_FEMALE = "microToFemale";
	public static final String MICRO_TO_MINI = "microToMini";
	public static final String MICRO_TO_MICRO = "microToMicro";
	public static final String NO_HARDWARE = "noHardware";

	private String mType;
	private List<DeviceList.Device> mDevices;
	private long mProductVariantId;
	private double mPrice;

	private Context mContext;

	private CheckBox mCheckbox;
	private GarvelinTextView mTitleText;
	private GarvelinTextView mDescriptionText;
	private ImageView mCellImage;
	private RelativeLayout mRootLayout;

	private OnCellSelectionChange mListener;

	public ShoppingCellItem(Context context, String type, List<DeviceList.Device> devices, long productVariantId, double price, OnCellSelectionChange listener) {
		super(context);
		mType = type;
		mDevices = devices;
		mProductVariantId = productVariantId;
		mPrice = price;
		mListener = listener;
		init(context);
	}

	public ShoppingCellItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ShoppingCellItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Rounds to the nearest pixel: 43 dp at density 1.5 gives 64.5 + 0.5 = 65.
	 */
	private int dpToPx(int dp) {
		float density = mContext.getResources().getDisplayMetrics().density;
		return (int) ((dp * density) + 0.5f);
	}

	private String formatItemPrice(double itemPrice) {
		// Formatting is delegated to LocaleUtility, along with the user stored in AppPreferences.
		return LocaleUtility.getStringPriceBasedOnLocale(getContext(), AppPreferences.getGKUser(getContext()), itemPrice);
	}

	private String getNameForDevice(DeviceList.Device device) {
		SyncDeviceType deviceType = SyncDeviceType.fromString(device.getName());

		String manufacturer = device.brand;
		String deviceModel = device.model;

		// When the model already starts with the brand, ignoring case, the model is used alone so
		// the brand is not doubled; brand "ab" with model "AB 5" gives "AB 5".
		if (deviceModel.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return deviceModel;
		} else {
			// In the no-hardware row, devices whose transport type is VALIDIC also show only the
			// model; every other case gives "brand model".
			if (mType.equals(ShoppingCellItem.NO_HARDWARE) && deviceType.transportType.equals(TransportType.VALIDIC)) {
				return deviceModel;
			} else {
				return manufacturer + " " + deviceModel;
			}
		}
	}

	private void init(Context context) {
		mContext = context;
		View.inflate(context, R.layout.shopping_cell_item_layout, (ViewGroup)getRootView());
		// Only the data constructor sets mType before this call, so instances built from XML get
		// the inflated layout but no views, listeners or text.
		if (mType != null) {
			initViews();
		}
	}

	private void initListeners() {
		// A tap anywhere on the row toggles the checkbox, which then fires the change listener.
		mRootLayout.setOnClickListener(v -> mCheckbox.setChecked(!mCheckbox.isChecked()));
		mCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (mListener != null) {
				mListener.onCellSelectionChange(ShoppingCellItem.this);
			}
		});
		// This is called after the listener is attached, so if the box starts unchecked the owner
		// is told on creation that the cell is selected.
		mCheckbox.setChecked(true);
	}

	private void initViews() {
		mCheckbox = findViewById(R.id.checkbox);
		mTitleText = findViewById(R.id.cell_title);
		mDescriptionText = findViewById(R.id.cell_description);
		mCellImage =  findViewById(R.id.cell_image);
		mRootLayout = findViewById(R.id.shopping_layout);
		// No-hardware rows hide the checkbox and get no listeners, so they never report a
		// selection change.
		if (mType.equals(NO_HARDWARE)) {
			mCheckbox.setVisibility(View.GONE);
		} else {
			initListeners();
		}
		setTitle();
		setDescription();
		setCellImage();
	}

	private void setCellImage() {
		int resource = 0;
		int imageWidth = 0;
		int imageHeight = 0;

        // Sizes are in dp for each type; only these six keys set a drawable and a size.
        switch (mType) {
            case MICRO_TO_MINI -> {
                resource = R.drawable.micro_to_mini_cable;
				imageWidth = 43;
				imageHeight = 52;
            }
            case MICRO_TO_FEMALE -> {
                resource = R.drawable.micro_to_female_cable;
				imageWidth = 43;
				imageHeight = 52;
            }
            case MSB -> {
                resource = R.drawable.meter_thumbnail_msb;
				imageWidth = 34;
				imageHeight = 34;
            }
            case MICRO_TO_MICRO -> {
                resource = R.drawable.micro_to_micro_cable;
				imageWidth = 40;
				imageHeight = 47;
            }
            case USB_C -> {
                resource = R.drawable.usb_c_to_micro_adapter;
				imageWidth = 40;
				imageHeight = 47;
            }
            case NO_HARDWARE -> {
                resource = R.drawable.no_devices_symbol;
				imageWidth = 34;
				imageHeight = 34;
            }
        }

		int widthAsPixels = dpToPx(imageWidth);
		int heightAsPixels = dpToPx(imageHeight);
		Drawable imageDrawable = ContextCompat.getDrawable(mContext, resource);

		// The cast requires the image to sit in a FrameLayout; the computed pixel sizes replace
		// the width and height before the drawable is set.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mCellImage.getLayoutParams();
		layoutParams.width = widthAsPixels;
		layoutParams.height = heightAsPixels;

		mCellImage.setLayoutParams(layoutParams);
		mCellImage.setImageDrawable(imageDrawable);
	}

	private void setDescription() {
		// The adapter type uses fixed text; every other type joins device names with ", ", so two
		// devices give "A, B", and mDevices must be non-null.
		if (mType.equals(USB_C)) {
			mDescriptionText.setText(R.string.usb_c_to_micro_adapter_description);
		} else {
			String description = "";
			for (int i = 0; i < mDevices.size(); i++) {
				description += getNameForDevice(mDevices.get(i));
				if (i < mDevices.size() - 1) {
					description += ", ";
				}
			}
			mDescriptionText.setText(description);
		}
	}

	private void setTitle() {
		String title = "";

		switch (mType) {
			case MICRO_TO_MINI -> title = mContext.getString(R.string.micro_to_mini_usb_otg_cable);
			case MICRO_TO_FEMALE -> title = mContext.getString(R.string.micro_to_female_usb_otg_cable);
			case MSB -> title = mContext.getString(R.string.settings_ble);
			case MICRO_TO_MICRO -> title = mContext.getString(R.string.micro_to_micro_usb_otg_cable);
			case USB_C -> title = mContext.getString(R.string.usb_c_to_micro_adapter);
			case NO_HARDWARE -> title = mContext.getString(R.string.connect_these_devices_with_garvelin);
		}

		// Every type except no-hardware puts its formatted price into the title through a format
		// string.
		if(!mType.equals(NO_HARDWARE)) {
			title = getContext().getString(R.string.hardware_name_price_format, title, formatItemPrice(mPrice));
		}

		mTitleText.setText(title);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the type is compared, so two cells of the same type are equal whatever their
		// devices, price or variant id.
		if (obj instanceof ShoppingCellItem) {
			ShoppingCellItem shoppingCellItem = (ShoppingCellItem)obj;
			return getType().equals(shoppingCellItem.getType());
		} else {
			return false;
		}
	}

	public List<DeviceList.Device> getDevices() {
		return mDevices;
	}

	public double getPrice() {
		return mPrice;
	}

	public long getProductVariantId() {
		return mProductVariantId;
	}

	public String getType() {
		return mType;
	}

	/**
	 * The callback runs on each checkbox state change and passes the cell, so the receiver can
	 * read its type, price, variant id and devices.
	 */
	public interface OnCellSelectionChange {
		void onCellSelectionChange(ShoppingCellItem cell);
	}
}
