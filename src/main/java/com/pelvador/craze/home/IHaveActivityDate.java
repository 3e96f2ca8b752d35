/*
 * Gives any item a common way to report its activity date.
 */
package com.pelvador.craze.home;

import java.util.Date;

public interface IHaveActivityDate {
	public Date getActivityDate();
}
