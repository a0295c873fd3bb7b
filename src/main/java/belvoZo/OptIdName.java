/*
 * Pairs an ID with a display name for select lists, ignoring the mode argument.
 */
package belvoZo;

public class OptIdName implements SelectListItem {
  public String ID;
  public String Name;

  public OptIdName( String ID, String Name ) {
    this.ID = ID;
    this.Name = Name;
  }
  
  @Override
  public String getLID( int mode ) {
    return ID;
  }

  @Override
  public String getLValue( int mode ) {
    return Name;
  }
}
