package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A table whose rows get their creation time (milliseconds) from the provider on insert.
 */
public interface BaseTimingTable extends BaseTable
{

  /**
   * Timing tables have this column as well as _id, which they inherit from BaseTable.
   */
  @Column(type = Column.Type.INTEGER)
  String _DATE_CREATED = "_date_created";

}
