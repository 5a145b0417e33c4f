/* Stand-in for the platform (not part of the permission module): where a form is opened. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
