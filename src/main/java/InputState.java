/**
 * Tracks one pointer across frames for a GameCanvas2 host and turns it into per-frame button hits.
 * Each update drains the host's queued pointer events, keeps the last state code and reads the
 * position once. It then hit-tests every Button in the registered groups at that position and
 * rebuilds the lists of kinds that are hit, newly hit and released. The queries read these lists
 * and coordinates, so they reflect the most recent update.
 */
public class InputState {

   GameCanvas2 host;
   private boolean enabled;
   private boolean hasEvent;
   private boolean polling;
   private boolean firstFrame;
   private boolean justStarted;
   private boolean wasRepeating;
   private boolean repeating;
   private int curX;
   private int curY;
   private int prevX;
   private int prevY;
   /**
    * Host state codes: 1 and 2 count as down, 3 ends a touch, and 0 means none.
    */
   private byte curState;
   private byte prevState;
   private ByteList pressedKeys;   // ids of the buttons hit in this frame
   private ByteList heldKeys;   // newly pressed in this frame
   private ByteList releasedKeys;
   private ByteList previousPressedKeys;   // ids of the buttons hit in the previous frame
   public boolean suppressed = false;
   private ObjectList[] groups;
   private int groupCount;
   /**
    * Set by pressKey when the active key's zone stops being hit; cleared together with bFlag and
    * activeKey at the start of the update after a release.
    */
   public boolean changed = false;
   public boolean bFlag = false;
   public byte activeKey = -1;

   public InputState(GameCanvas2 host) {
      this.host = host;
      pressedKeys = new ByteList();
      heldKeys = new ByteList();
      releasedKeys = new ByteList();
      previousPressedKeys = new ByteList();
      enabled = false;
      curX = 0;
      curY = 0;
      prevX = 0;
      prevY = 0;
      groups = new ObjectList[16];
      groupCount = 0;
   }

   public boolean setEnabled(boolean enable) {
      boolean result = host.setPointerEnabled(enable);
      if (enable) {
         // &= evaluates setPointerArea even when enabling failed, and enabled is set only if both
         // calls succeeded.
         result &= host.setPointerArea(0, 0, host.getScreenWidth(), host.getScreenHeight());
         if (result) {
            enabled = true;
            firstFrame = true;
            wasRepeating = false;
            justStarted = false;
         }
      } else {
         enabled = false;
      }

      pressedKeys.clear();
      heldKeys.clear();
      releasedKeys.clear();
      curX = 0;
      curY = 0;
      prevX = 0;
      prevY = 0;
      curState = 0;
      prevState = 0;
      return result;
   }

   public void update() {
      if (!enabled) {
         return;
      }

      if (bFlag) {
         changed = false;
         bFlag = false;
         activeKey = -1;
      }

      hasEvent = false;
      polling = true;
      repeating = false;
      justStarted = false;
      // The frame after a release restarts first-frame handling, so the next touch starts with
      // zero delta instead of jumping from the old position.
      if (wasRepeating) {
         wasRepeating = false;
         firstFrame = true;
      }

      // The first successful poll sets hasEvent, later ones keep polling, and the first empty poll
      // ends the loop; only each event's state is read here.
      while (polling) {
         if (hasEvent) {
            polling = host.pollPointerEvent();
         } else {
            hasEvent = host.pollPointerEvent();
            if (!hasEvent) {
               polling = hasEvent;
            }
         }

         if (polling && hasEvent) {
            prevState = curState;
            curState = host.getPointerState();
            // A state-3 event after a nonzero state marks a release frame; bFlag defers clearing
            // changed and activeKey to the next update.
            if (curState == 3 && prevState != 0) {
               repeating = true;
               bFlag = true;
            }
         }
      }

      if (hasEvent) {
         prevX = curX;
         prevY = curY;
         curX = host.getPointerX();
         curY = host.getPointerY();

         // On the first event after enabling or a release, prev is set to cur, so both deltas read
         // zero.
         if (firstFrame) {
            prevX = curX;
            prevY = curY;
            firstFrame = false;
            justStarted = true;
         }
         wasRepeating = repeating;
      } else {
         // With no event this frame, the delta drops to zero, and a touch that has not started is
         // kept at state 0.
         prevX = curX;
         prevY = curY;
         if (firstFrame) {
            curState = 0;
            prevState = 0;
         }
      }

      if (!previousPressedKeys.isEmpty()) {
         previousPressedKeys.clear();
      }
      if (!pressedKeys.isEmpty()) {
         previousPressedKeys.addAll(pressedKeys);
         pressedKeys.clear();
      }
      if (!heldKeys.isEmpty()) {
         heldKeys.clear();
      }
      if (!releasedKeys.isEmpty()) {
         releasedKeys.clear();
      }

      // Hit tests run only while down or in the release frame; otherwise all three lists stay
      // empty.
      if (curState == 2 || curState == 1 || repeating) {
         for (int i = 0; i < groupCount; ++i) {
            ObjectList group = groups[i];
            for (int j = 0; j < group.size(); ++j) {
               Button button = group.get(j);
               byte eventType = button.kind;
               if (button.contains(curX, curY)) {
                  pressedKeys.add(eventType);
                  if (!previousPressedKeys.contains(eventType)) {
                     heldKeys.add(eventType);
                  }
                  // The kind was just added to pressedKeys, so in a release frame every hit zone
                  // is recorded as released.
                  if (repeating && (previousPressedKeys.contains(eventType) || pressedKeys.contains(eventType))) {
                     releasedKeys.add(eventType);
                  }
               }
            }
         }
      }
   }

   public int getDeltaX() {
      return curX - prevX;
   }

   public int getDeltaY() {
      return curY - prevY;
   }

   public int getY() {
      return curY;
   }

   public int getX() {
      return curX;
   }

   public int getPrevY() {
      return prevY;
   }

   public int getPrevX() {
      return prevX;
   }

   /**
    * Makes key active and returns true when its zone is hit this frame. Sliding from zone 2 to
    * zone 5 sets activeKey to 5 and changed to true, because 2 is no longer hit.
    */
   public boolean pressKey(byte key) {
      if (!hasPressedKeys()) {
         if (activeKey != -1) {
            changed = true;
         }
      }
      if (pressedKeys.contains(key)) {
         if (key != activeKey && !pressedKeys.contains(activeKey)) {
            if (activeKey != -1) {
               changed = true;
            } else {
               changed = false;
            }
         }
         activeKey = key;
         return true;
      }
      return false;
   }

   public boolean wasReleased(byte key) {
      return releasedKeys.contains(key);
   }

   // the zone was hit in this frame and not in the previous one
   public boolean wasPressed(byte key) {
      return heldKeys.contains(key);
   }

   // pressed or dragged; a release (state 3) is not down
   public boolean isPointerDown() {
      return curState == 1 || curState == 2;
   }

   /**
    * Clears the frame's lists and coordinates but keeps enabled, the groups and activeKey.
    */
   public void resetState() {
      pressedKeys.clear();
      heldKeys.clear();
      releasedKeys.clear();
      repeating = false;
      curState = 0;
      curX = 0;
      curY = 0;
      prevX = 0;
      prevY = 0;
   }

   public boolean isActive() {
      return curState != 0;
   }

   public boolean isActiveAndFirst() {
      return curState != 0 && justStarted;
   }

   public boolean isRepeating() {
      return repeating;
   }

   public boolean hasPressedKeys() {
      return pressedKeys.size() > 0;
   }

   // Second names of the queries above, as other classes call them
   public int getPointerX() { return getX(); }
   public int getPointerY() { return getY(); }
   public int pointerY() { return getY(); }
   public int getPrevPointerX() { return getPrevX(); }
   public int getLastX() { return getPrevX(); }
   public int getLastY() { return getPrevY(); }
   public boolean isPointerReleased() { return isRepeating(); }
   public boolean isReleased() { return isRepeating(); }
   public boolean wasClicked(byte key) { return wasReleased(key); }
   public boolean isButtonClicked(byte key) { return wasReleased(key); }
   public boolean wasTapped(byte key) { return wasReleased(key); }
   /**
    * These three call pressKey, so besides answering they update activeKey and changed.
    */
   public boolean isHeld(byte key) { return pressKey(key); }
   public boolean isButtonHeld(byte key) { return pressKey(key); }
   public boolean isTouched(byte key) { return pressKey(key); }

   /**
    * Keeps the list reference itself, so its buttons are hit-tested on every update from now on.
    */
   public void addGroup(ObjectList group) {
      if (groupCount == groups.length) {
         growGroups();
      }
      groups[groupCount] = group;
      groupCount++;
   }

   private void growGroups() {
      ObjectList[] newGroups = new ObjectList[groups.length << 1];
      System.arraycopy(groups, 0, newGroups, 0, groupCount);
      groups = newGroups;
   }

}
