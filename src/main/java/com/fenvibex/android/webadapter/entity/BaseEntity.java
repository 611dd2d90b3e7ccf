package com.fenvibex.android.webadapter.entity;

/**
 * Base of the named entities that come from the web.
 */
public class BaseEntity {
	protected String name;

	public BaseEntity() {
	}
}
