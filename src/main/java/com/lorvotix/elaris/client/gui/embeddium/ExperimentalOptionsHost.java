/*
 * Implemented by screens that can rebuild their experimental options on request.
 */
package com.lorvotix.elaris.client.gui.embeddium;

public interface ExperimentalOptionsHost {
    void elaris$refreshExperimentalOptions();
}
