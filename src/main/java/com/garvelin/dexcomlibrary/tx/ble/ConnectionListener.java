/*
 * Lets the GATT callback get a ConnectData on connect and return it on disconnect.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import com.garvelin.dexcomlibrary.tx.mediator.ConnectData;

interface ConnectionListener
{
    public ConnectData connected(String address);

    public void disconnected(ConnectData data);
}
