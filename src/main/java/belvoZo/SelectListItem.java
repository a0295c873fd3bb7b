/*
 * Supplies the id and shown text of one select-list entry.
 */
package belvoZo;

public interface SelectListItem {

  public String getLID( int mode );
  public String getLValue( int mode );
}
