package com.fenvibex.android.entity;

/**
 * Base of the entities that Sqlite2Manager stores; id is the table's primary key.
 */
public class BaseEntity {
	protected Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
