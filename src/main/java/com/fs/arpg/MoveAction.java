package com.fs.arpg;

/**
 * Arguments of trigger action 6: the movement played in state 0, the effect it carries to the
 * player, its repeat flag, the speed bonus percent (delay) and the duration in ms (speed, 0 = until
 * the movement ends).
 */
public final class MoveAction {
   /**
    * Plain field holder with no behaviour; readers use the fields directly.
    */
   Movement movement;
   ScriptTrigger trigger;
   boolean repeat;
   int delay;
   int speed;
}
