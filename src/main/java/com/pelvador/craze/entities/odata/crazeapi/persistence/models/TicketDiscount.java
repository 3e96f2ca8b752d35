/*
 * Plain Gson record of a discount for a count of tickets of one ticket type, with public fields
 * and a BigDecimal price that Gson parses without double rounding.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class TicketDiscount
{
	@SerializedName ("TicketId")
	public long ticketId;
	
	@SerializedName ("TicketCount")
	public int ticketCount; 
	
	@SerializedName ("Price")
	public BigDecimal price;
	
	@SerializedName ("Comment")
	public String comment; 
	
	@SerializedName ("Ticket")
	public Ticket ticket;
}
