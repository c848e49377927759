/*
 * Joins the callable-member descriptor and metadata contracts into one type and adds nothing.
 */
package metadata;

public interface ExtendedMetadata extends declarations.CallableMemberDescriptor, KotlinMetadata {

}
