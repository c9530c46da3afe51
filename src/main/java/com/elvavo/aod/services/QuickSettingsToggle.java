package com.elvavo.aod.services;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.elvavo.aod.common.AppSettings;

/**
 * Quick-settings tile: a click flips "enabled" through ToggleService, and the tile shows the state.
 */
public class QuickSettingsToggle extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        AppSettings settings = new AppSettings(this);
        settings.load();
        showState(settings.enabled);
    }

    @Override
    public void onClick() {
        super.onClick();
        AppSettings settings = new AppSettings(this);
        settings.load();
        startService(new Intent(this, ToggleService.class));
        // ToggleService stores the opposite of the state loaded here.
        showState(!settings.enabled);
    }

    private void showState(boolean enabled) {
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
}
