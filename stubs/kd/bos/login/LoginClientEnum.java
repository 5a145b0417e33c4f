/* Stand-in for the platform (not part of the permission module): the client types a user signs in with. */
package kd.bos.login;

public enum LoginClientEnum {
    WEB, MOBILE
}
