/*
 * CRO flavor of the base home view model, which passes the shipment tracking callback flag
 * unchanged to the inherited CRO helper.
 */
package com.garvelin.logbook.viewmodel;

import android.content.Context;

public final class BaseHomeFragmentViewModel_CRO extends BaseHomeFragmentViewModel {
  public BaseHomeFragmentViewModel_CRO(Context context) {
    super(context);
  }

  @Override public void handleShipmentTrackingUtility(boolean callback) {
    handleShipmentTrackingUtilityCro(callback);
  }
}
