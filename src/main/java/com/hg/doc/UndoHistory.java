/*
 * Keeps undo snapshots of a PageEditor in an undo history. Edits call start. The first edit after
 * an idle period snapshots at once, and later edits only mark a snapshot as pending, which the
 * next one-second tick records. Ticks run on the event thread, so they share the list and position
 * with undo and redo without locking. autoSave separately writes the editor's document to a
 * generated file once the configured interval has passed.
 */
package com.hg.doc;

import com.hg.swing.ErrorReporter;
import com.hg.util.HgException;
import com.hg.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * history[0] is the newest snapshot. position is the index of the snapshot last restored. undo
 * moves toward older entries, redo toward newer ones.
 */
public class UndoHistory
{
    protected PageEditor host;

    /**
     * recordSnapshot trims only when size exceeds this, then adds, so the list holds at most
     * MAX_HISTORY + 1 entries: at 5 it drops index 4 and adds, giving 5 again.
     */
    public static final int MAX_HISTORY = 4;
    private ArrayList history = new ArrayList();
    private int position;
    private static final int DELAY_MS = 1000;
    private Timer timer;
    /**
     * True when no tick is scheduled; start then snapshots immediately and begins a new tick
     * cycle.
     */
    private boolean idle = true;
    /**
     * Set by each start; the tick that sees it records one snapshot for all edits made since the
     * last tick.
     */
    private boolean pending = false;
    private long lastSaveTime = System.currentTimeMillis();
    public String autoSavePath;

    public UndoHistory(PageEditor anEditor)
    {
        host = anEditor;
    }

    public void clear()
    {
        history.clear();
        position = 0;
    }

    public void start()
    {
        host.setEditing(true);
        // Set before the idle check: when a cycle is running, this flag alone makes the next tick
        // take the snapshot.
        pending = true;
        if(timer == null)
            timer = new Timer();
        if(idle)
        {
            idle = false;
            pending = false;
            recordSnapshot();
            scheduleTick();
        }
    }

    private void scheduleTick()
    {
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                // the tick works on the event thread, where the edits, undo and redo run
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run() { onTimerTick(); }
                });
            }
        }, DELAY_MS);
    }

    protected void autoSave()
    {
        if(host.isEditing() && AppSettings.getInt("autoSaveMinutes", 0) > 0)
        {
            // The setting is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms since the last save.
            if(System.currentTimeMillis() - lastSaveTime > AppSettings.getInt("autoSaveMinutes", 0) * 60 * 1000)
            {
                // The path is generated once and reused, so later saves overwrite the same file,
                // which close deletes.
                if(autoSavePath == null)
                    autoSavePath = new StringBuffer(String.valueOf(Features.getAutosaveDir())).append("/").append(StringUtil.uniqueId()).append(".xdoc").toString();
                try
                {
                    Document2 document = host.collectDocument();
                    document.properties.put("url", document.path);
                    AttributeUtil.saveDocument(document, autoSavePath);
                    // A failed save leaves lastSaveTime unchanged, so the next call tries again.
                    lastSaveTime = System.currentTimeMillis();
                }
                catch(HgException ex)
                {}
            }
        }
    }

    /**
     * Runs on the event thread, queued by the Timer. A tick with no pending edit ends the cycle,
     * and the next start snapshots immediately.
     */
    protected void onTimerTick()
    {
        if(pending)
        {
            recordSnapshot();
            scheduleTick();
            pending = false;
        }
        else
            idle = true;
    }

    private void recordSnapshot()
    {
        // A positive position means the user has undone; the entries newer than the restored one
        // are discarded, so redo is lost. With position 2, indices 0 and 1 are removed and the
        // restored snapshot becomes index 0.
        if(position > 0)
        {
            for(int i = 0; i < position && !history.isEmpty(); ++i)
                ((UndoSnapshot) history.remove(0)).dispose();
            position = 0;
        }
        // typing records the state before its first key too: an unchanged state is kept once
        UndoSnapshot snapshot = new UndoSnapshot(this);
        if(!history.isEmpty() && snapshot.xml.equals(((UndoSnapshot) history.get(0)).xml))
            return;
        if(history.size() > MAX_HISTORY)
            ((UndoSnapshot) history.remove(MAX_HISTORY)).dispose();

        history.add(0, snapshot);
    }

    public void undo()
    {
        host.setEditing(true);
        try
        {
            // Stops at the oldest entry; a failed restore is ignored without a report.
            if(position < history.size() - 1)
                ((UndoSnapshot) history.get(++position)).restore();
        }
        catch(Exception ex)
        {}
    }

    public void redo()
    {
        host.setEditing(true);
        try
        {
            // Stops at index 0; unlike undo, a failure here is reported.
            if(position > 0 && position <= history.size())
            {
                ((UndoSnapshot) history.get(--position)).restore();
            }
        }
        catch(Exception ex)
        {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Stops pending ticks, deletes any auto-save file and disposes every snapshot.
     */
    public void close()
    {
        if(timer != null)
            timer.cancel();
        if(autoSavePath != null)
            new File(autoSavePath).delete();
        for(int i = 0; i < history.size(); ++i)
            ((UndoSnapshot) history.get(i)).dispose();
    }
}
