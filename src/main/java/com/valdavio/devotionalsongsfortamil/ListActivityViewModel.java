/*
 * Turns player changes reported through MusicReceiver into LiveData pulses for the list screen.
 * Fetching the LiveData registers this object as the receiver's listener and posts an initial
 * value; each later change records the position and posts again.
 */
package com.valdavio.devotionalsongsfortamil;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ListActivityViewModel extends ViewModel implements Interfaces.playListListener {
    private final MutableLiveData<Boolean> playerChangesLiveData = new MutableLiveData<>();
    private int position;

    public MutableLiveData<Boolean> getPlayerChangesLiveData() {
        MusicReceiver.setListener(this);
        playerChangesLiveData.postValue(true);
        return playerChangesLiveData;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onPlayerChanges() {
        position = MusicReceiver.position;
        playerChangesLiveData.postValue(true);
    }
}
