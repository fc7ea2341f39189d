package com.lorvotix.elaris.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.lorvotix.elaris.client.lighting.PlayerActionTracker;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.prediction.PredictiveAction;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The block changes the client predicts for the player's own actions (breaking, placing) run as a
 * player action, so the light sources follow them at once.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    @WrapMethod(method = "startPrediction")
    private void elaris$markPlayerAction(ClientLevel level, PredictiveAction action, Operation<Void> original) {
        PlayerActionTracker.begin();
        try {
            original.call(level, action);
        } finally {
            PlayerActionTracker.end();
        }
    }
}
