/*
 * Runs one game tick per timer firing: sleeps in 5 ms steps until the game is neither drawing nor
 * busy, then calls update with the drawing flag set, and applies key state afterwards.
 */
import java.util.TimerTask;

public class GameTickTask extends TimerTask
{
    public GameMIDlet game;

    public int elapsedMillis;

    public GameTickTask(GameMIDlet game)
    {
        this.game = game;
    }

    public final synchronized void run()
    {
        int timeStart = (int)System.currentTimeMillis();
        while (game.drawing || game.busy) try
        {
            Thread.sleep(5L);
        } catch (Exception _e)
        {
            ;
        }

        game.drawing = true;
        game.update();

        if (elapsedMillis == 0) elapsedMillis = (int)System.currentTimeMillis();
        else elapsedMillis += 100;

        game.drawing = false;
        game.world.applyKeyState();
    }
}
