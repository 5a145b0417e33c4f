/* Stand-in for the platform (not part of the permission module): a text held per language. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
