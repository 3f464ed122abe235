package app.insurance.listeners;

import app.model.Ticket;

/**
 * Reports a tapped ticket, or a long-pressed ticket with its position.
 */
public interface CitySelectListener {
    void onTicketClick(Ticket ticket);
    void onTicketLongClick(int position, Ticket ticket);
}
