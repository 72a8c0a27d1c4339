/*
 * Runs a long job on its own thread while a "please wait" overlay with a stop button covers the
 * owner's window. The constructor finds the owner window's root pane, or makes a small non-modal
 * dialog if there is none, and builds the overlay. start() installs the overlay as the glass pane,
 * registers with MessageBroadcaster and starts the worker. run() stores any failure and hands
 * finish() to the event thread. finish() removes the overlay and then either reports the error or
 * calls onSuccess().
 */
package com.hg.swing;

import com.hg.util.ClsUtil;
import com.hg.util.LogSink;
import com.hg.util.MessageBroadcaster;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A task that runs in a background thread, showing a wait overlay with a cancel button
 * while it runs.
 */
public abstract class BackgroundTask implements Runnable, LogSink, ActionListener
{
  /**
   * Only created when the owner has no JDialog, JFrame or JApplet ancestor; finish() hides it
   * again.
   */
  private JDialog dialog = null;
  private JRootPane rootPane = null;
  private JLabel messageLabel;
  private JPanel overlayPanel;
  /**
   * Written by run() on the worker thread and read by finish() only after invokeLater has handed
   * control to the event thread.
   */
  private Exception error;
  private JComponent owner;
  private JButton cancelButton;

  private Thread worker;

  /**
   * Set by the stop button so that finish() stays silent about the failure the stopped thread
   * leaves in error.
   */
  private boolean cancelled = false;

  public BackgroundTask()
  {
    this(null);
  }

  /**
   * With a null owner no overlay or dialog is built, messageLabel stays null so message updates
   * are dropped, and errors are reported against the owner frame.
   */
  public BackgroundTask(JComponent owner)
  {
    if (owner != null) {
      this.owner = owner;

      Container topLevel = owner.getTopLevelAncestor();

      if (topLevel != null) {
        if (topLevel instanceof JDialog) {
          rootPane = ((JDialog) topLevel).getRootPane();
        } else if (topLevel instanceof JFrame) {
          rootPane = ((JFrame) topLevel).getRootPane();
        } else if (topLevel instanceof JApplet) {
          rootPane = ((JApplet) topLevel).getRootPane();
        }
      }

      // Reached when the owner is not yet in a window or its top-level is some other container.
      if (rootPane == null) {
        dialog = new JDialog(SwingUtil.getOwnerFrame());
        SwingUtil.applyAppIcon(dialog);
        dialog.setModal(false);
        dialog.setSize(280, 80);
        dialog.setTitle(Messages.getText("swing.PleaseWait"));
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        rootPane = dialog.getRootPane();

        SwingUtil.centerWindow(dialog);
      }

      overlayPanel = new JPanel();

      messageLabel = new JLabel(Messages.getText("swing.PleaseWait"));
      messageLabel.setIcon(Resource.getIcon("runing"));
      messageLabel.setHorizontalAlignment(JLabel.CENTER);

      cancelButton = new JButton(Resource.getIcon("stop"));
      cancelButton.setToolTipText(Messages.getText("swing.Cancel"));
      cancelButton.addActionListener(this);
      // The right padding is one eighth of the owner's width at construction time, but at least 4
      // pixels: a 400-pixel-wide owner gives 50, and anything under 32 wide gives 4.
      cancelButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, Math.max(owner.getWidth() / 8, 4)));
      cancelButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      cancelButton.setOpaque(false);

      overlayPanel.setLayout(new BorderLayout());
      overlayPanel.add(messageLabel, BorderLayout.CENTER);
      overlayPanel.add(cancelButton, BorderLayout.EAST);

      // Swallow mouse presses on the overlay.
      overlayPanel.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent me)
        {
        }
        ;
      });
      // Transparent, so the window content stays visible underneath; the wait cursor covers the
      // overlay, while the stop button sets the default cursor back.
      overlayPanel.setOpaque(false);
      overlayPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }
  }

  /**
   * The thread has to be killed forcefully. <code>doInBackground()</code> runs for unknown time,
   * not necessarily in <code>wait()</code> state.
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent ae)
  {
    // Clicks before start() or after the job has ended do nothing.
    if ((worker != null) && worker.isAlive()) {
      cancelled = true;

      try {
        ClsUtil.invoke(worker, "stop", new Object[0]);
      } catch (Throwable ex) {
      }
    }
  }

  public void start()
  {
    if (owner != null) {
      if (dialog != null) {
        dialog.setVisible(true);
      }

      rootPane.setGlassPane(overlayPanel);
      overlayPanel.setVisible(true);
    }

    // Registered before the worker starts so broadcast messages reach log() for the whole job;
    // finish() removes the listener.
    MessageBroadcaster.getInstance().addListener(this);
    worker = new Thread(this);
    worker.start();
  }

  /**
   * Waits for the job's thread to end; returns at once when the job was not started.
   */
  public void join() throws InterruptedException
  {
    if (worker != null) {
      worker.join();
    }
  }

  public void run()
  {
    try {
      // Non-Exception throwables are wrapped, so finish() treats every failure, including one
      // caused by stopping the thread, as an error.
      doInBackground();
    } catch (Exception e) {
      error = e;
    } catch (Throwable t) {
      error = new Exception(t);
    }

    // finish() touches Swing components, so it is queued on the event thread; it runs after
    // failures as well.
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        finish();
      }
    });
  }

  /**
   * Post processing after the background thread has finished all jobs.
   */
  protected void finish()
  {
    MessageBroadcaster.getInstance().removeListener(this);

    if (owner != null) {
      // Swaps in a fresh hidden, transparent glass pane rather than only hiding the overlay.
      installWaitPane();

      if (dialog != null) {
        dialog.setVisible(false);
      }
    }

    // When the job was cancelled, neither the error nor onSuccess() is shown.
    if (error != null) {
      if (cancelled == false) {
        showError(error);
      }
    } else {
      onSuccess();
    }
  }

  /**
   * The long-time doInBackground() jobs.
   *
   * @throws Exception on failure.
   */
  public abstract void doInBackground() throws Exception;

  /**
   * Called on the event thread when the background job finished without error.
   */
  public void onSuccess()
  {
  }

  /**
   * The method displays errors happened in working thread.
   *
   * @param dataError the error to display.
   */
  public void showError(Exception dataError)
  {
    if (owner != null) {
      ErrorReporter.report(owner, dataError);
    } else {
      ErrorReporter.report(SwingUtil.getOwnerFrame(), dataError);
    }
  }

  private void installWaitPane()
  {
    JComponent sourcePane = new JPanel();
    sourcePane.setName(rootPane.getName() + ".glassPane");
    sourcePane.setOpaque(false);
    rootPane.setGlassPane(sourcePane);
    sourcePane.setVisible(false);
  }

  public void log(final String msg)
  {
    updateMessage(msg);
  }

  /**
   * Called from the worker thread through log(), so the label change is queued on the event
   * thread.
   */
  public void updateMessage(final String msg)
  {
    if (messageLabel != null) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          messageLabel.setText(msg);
        }
      });
    }
  }

}
