/*
 * Shows and moves the backup location for one source and target computer pair. setBackupComputers
 * stores the pair, clears the current job and asks the service for the copy job. The reply may
 * attach archives, sets the job and warns when the source is missing. submit creates a
 * SourceManifestCopyJob and sends a move request for the given destination.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.AttachArchiveAction;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

public class BackupSourceLocation extends Location {

  /**
   * Both values stay null until setBackupComputers runs, and receiveMessage and submit use them.
   */
  private Long sourceGuid;
  private Long targetGuid;

  public BackupSourceLocation(AppComposite parent) {
    super(parent, true);
  }

  public void setBackupComputers(long sourceGuid, long targetGuid) {
    this.sourceGuid = sourceGuid;
    this.targetGuid = targetGuid;
    // Clears the previous pair's job while the new request is pending.
    setJob(null);
    Services.getInstance().sendCopyJobRequest(sourceGuid, targetGuid, responseProxy);
  }

  public void receiveMessage(CopyJobResponseMessage msg) {
    if (LangUtils.hasElements(msg.getArchiveProperties())) {
      long myGuid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
      // the target is passed as child only when the source is this computer
      Long childGuid = (sourceGuid.longValue() == myGuid) ? targetGuid : null;

      ActionManager.run(new AttachArchiveAction(msg.getArchiveProperties(), childGuid));
    }

    setJob(msg.getJob());
    // The warning shows only when no job came back and the service reports the source missing.
    if (getJob() == null && msg.isSourceMissing()) {
      String title = getString("warning.message.title");
      String msgText = getString("missingSource");

      CPMessageBox mb = new CPMessageBox(getShell());
      mb.setTitle(title).setMessage(msgText).setButtonStyle(MessageBox.ButtonStyle.OK).setReverse(true);
      mb.open();
    }
  }

  @Override
  protected void submit(String destination) {
    SourceManifestCopyJob job = new SourceManifestCopyJob(sourceGuid, targetGuid);
    // The job is set locally before the request, so the location shows it right away.
    setJob(job);
    Services.getInstance().sendMoveJobRequest(job, destination, responseProxy);
  }

}
