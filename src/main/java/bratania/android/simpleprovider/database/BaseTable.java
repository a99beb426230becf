package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * Base of every table: the {@code _id} column.
 */
public interface BaseTable
{

  /**
   * The primary key of every table; each table interface gets this column by extending BaseTable.
   */
  @Column(type = Column.Type.INTEGER, primaryKey = true)
  String _ID = "_id";

}
