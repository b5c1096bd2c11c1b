/*
 * Single-method callback interface whose implementers receive a Station argument.
 */
package com.soldelia.baseradio.interfaces;

import com.soldelia.baseradio.models.Station;

public interface OnStationPlayListener
{
    void onStationPlay(Station station);
}
