/*
 * Callback that receives the SmoItem tapped in SmoSelectFragment's list.
 */
package app.insurance.listeners;

import app.model.SmoItem;

public interface SmoSelectListener {
    void onSmoSelected(SmoItem smo);
}
