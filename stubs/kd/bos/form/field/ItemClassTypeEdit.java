/* Stand-in for the platform (not part of the permission module): the field that picks the entity type
   of an item-class field; its choices are combo items. */
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
