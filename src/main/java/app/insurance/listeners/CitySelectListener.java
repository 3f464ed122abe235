package app.insurance.listeners;

import app.model.Ticket;

/**
 * Reports a chosen slot, or a changed slot with its code.
 */
public interface CitySelectListener {
    void onSlotSelected(Ticket slot);
    void onSlotChanged(int code, Ticket slot);
}
