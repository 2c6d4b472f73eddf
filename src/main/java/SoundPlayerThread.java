/*
 * Plays and stops sounds on a thread apart from the game loop: other threads queue sound IDs
 * through requestPlay and requestStop, and run works through both queues about every 50 ms, stops
 * first. While GameMidlet is paused, play requests wait in the queue and no sound times out. A
 * playing sound whose end time has passed is finished, marked 2 and passed to loopSound. Clearing
 * running ends the loop after one last round of stops.
 */
import java.util.Vector;

public class SoundPlayerThread
  extends Thread
{
  public static boolean running = false;
  static Vector playRequests = new Vector();
  static Vector stopRequests = new Vector();

  public static void requestPlay(int soundID)
  {
    synchronized (playRequests)
    {
      playRequests.addElement(new Integer(soundID));
    }
  }

  public static void requestStop(int soundID)
  {
    synchronized (stopRequests)
    {
      stopRequests.addElement(new Integer(soundID));
    }
  }

  /**
   * Requests leave in the order they came; -1 means the queue is empty, so sound IDs must not be
   * negative.
   */
  static int nextRequest(Vector requests)
  {
    synchronized (requests)
    {
      if (requests.isEmpty())
      {
        return -1;
      }

      int soundID = ((Integer)requests.elementAt(0)).intValue();
      requests.removeElementAt(0);
      return soundID;
    }
  }

  public void run()
  {
    running = true;

    while (running)
    {
      carryOutStops();
      int soundID;

      // a paused game holds its sounds until resumeAll
      while (!GameMidlet.paused && (soundID = nextRequest(playRequests)) >= 0)
      {
        int index = GameMidlet.findSlot(soundID);
        // The end time is read before playSound, which can change it.
        long end = GameMidlet.soundTimes[index];
        GameMidlet.playSound(soundID);

        // a sound resumed after a pause keeps its remaining time
        if (end > System.currentTimeMillis() && GameMidlet.soundStates[index] == 0)
        {
          GameMidlet.soundTimes[index] = end;
        }
      }

      if (!GameMidlet.paused)
      {
        long now = System.currentTimeMillis();

        // Only playing sounds (state 0) with an end time above 0 can expire; a stop sets the time
        // to -1, which keeps it out.
        for (int n = 0; n < GameMidlet.soundCount; n++)
        {
          if (GameMidlet.soundStates[n] == 0 && GameMidlet.soundTimes[n] > 0 && GameMidlet.soundTimes[n] <= now)
          {
            GameMidlet.finishSound(GameMidlet.soundSlots[n][0]);
            GameMidlet.soundStates[n] = 2;
            GameMidlet.loopSound(n);
          }
        }
      }

      try
      {
        Thread.sleep(50);
      }
      catch (Exception e) {}
    }

    carryOutStops();
  }

  static void carryOutStops()
  {
    int soundID;

    while ((soundID = nextRequest(stopRequests)) >= 0)
    {
      int index = GameMidlet.findSlot(soundID);
      // The state is read before stopSound, which can change it.
      byte state = GameMidlet.soundStates[index];
      GameMidlet.stopSound(soundID);

      // a sound stopped by pauseAll stays marked for resumeAll
      if (state == 3)
      {
        GameMidlet.soundStates[index] = 3;
      }
      else
      {
        GameMidlet.soundTimes[index] = -1;
      }
    }
  }
}
