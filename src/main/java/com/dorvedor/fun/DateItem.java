/*
 * Plain holder whose three constructors fill the alarm, log or memo fields. Fields a constructor
 * doesn't set stay 0, false or null.
 */
package com.dorvedor.fun;

/**
 * One row of the alarm, log or memo table. Each table fills only its own fields; choose is the
 * in-memory tick that the delete buttons read.
 */
public class DateItem {
	public int id;
	public boolean choose;

	// alarm
	public int hour, min, ring, vib, active;
	public byte[] repeat;

	// log and memo
	public long million;
	public String subject;
	public String content;

	// memo
	public int year, month, day, event, dayOfWeek;

	public DateItem(int id, int hour, int min, byte[] repeat, int ring, int vib, int active,
			boolean choose) {
		this.id = id;
		this.hour = hour;
		this.min = min;
		// The array is stored, not copied, so later changes by the caller show here.
		this.repeat = repeat;
		this.ring = ring;
		this.vib = vib;
		this.active = active;
		this.choose = choose;
	}

	public DateItem(int id, long million, String subject, String content, boolean choose) {
		this.id = id;
		this.million = million;
		this.subject = subject;
		this.content = content;
		this.choose = choose;
	}

	public DateItem(int id, int year, int month, int day, String subject, long million,
			int event, int dayOfWeek, boolean choose) {
		this.id = id;
		this.year = year;
		this.month = month;
		this.day = day;
		this.subject = subject;
		// Log and memo rows both keep a millisecond time in million and a text in subject.
		this.million = million;
		this.event = event;
		this.dayOfWeek = dayOfWeek;
		this.choose = choose;
	}
}
