/* Stand-in for the platform (not part of the permission module): kinds of design metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
