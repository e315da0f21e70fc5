/*
 * Pairs a setting name with its value as text for one row of a settings list; the empty
 * constructor leaves both fields null until the setters run.
 */
package com.welrira.entity;

/**
 * One row of a settings list: the setting's name (key) and its current value.
 */
public class SettingEntity {

	private String name;
	private String result;

	public SettingEntity() {
	}

	public SettingEntity(String name, String result) {
		this.name = name;
		this.result = result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
