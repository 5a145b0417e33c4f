/* Stand-in for the platform (not part of the permission module): the per-language value of a multi-language
   property of an object loaded through the ORM. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
