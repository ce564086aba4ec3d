/*
 * Launches the game by passing a menu screen to the shared midlet setup.
 */
package com.ixtatec.motogp2012;

import unnamed.GameMenuScreen;
import unnamed.GameMidlet;

public class MotoGP2012 extends GameMidlet {

    public MotoGP2012() {
        super(new GameMenuScreen());
    }
}
