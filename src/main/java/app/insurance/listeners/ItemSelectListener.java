/*
 * Callback that receives one chosen BaseEntity object.
 */
package app.insurance.listeners;

import app.model.BaseEntity;

public interface ItemSelectListener {
    void onItemChosen(BaseEntity obj);

}
