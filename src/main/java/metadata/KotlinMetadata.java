/*
 * Declaration and member descriptor that also exposes a name resolver, a stability label, an
 * extension registry and a type table.
 */
package metadata;

import declarations.MemberDescriptor;

public interface KotlinMetadata extends declarations.DeclarationDescriptor, MemberDescriptor {

     deserialization.NameResolver getNameResolver();
     StabilityLabel getStabilityLabel();
     kotlin.reflect.jvm.internal.impl.protobuf.n_2 getExtensionRegistry();
     deserialization.TypeTable getTypeTable();

}
