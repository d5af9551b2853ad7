/*
 * Edits which SSH configuration a credentials holder refers to, through a combo box of the
 * project's configurations loaded once when the editor is built. init selects the entry whose id
 * matches the holder's saved id, and saveCredentials writes the selected entry back as a
 * presentable id.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.project.Project;
import com.intellij.remote.PresentableId;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ui.RemoteSdkEditorForm;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;

import java.awt.FlowLayout;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Picks one of the SSH configurations for the holder.
 */
public class SshConfigCredentialsEditor implements CredentialsEditor<SshConfigCredentialsHolder> {
  private final JComboBox<SshConfig> myConfigs;
  private final JPanel myPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

  public SshConfigCredentialsEditor(@Nullable Project project, @NotNull RemoteSdkEditorForm parentForm) {
    // The list is a snapshot, so configurations added later appear only in a newly built editor.
    myConfigs = new JComboBox<>(SshConfigManager.getInstance(project).getConfigs().toArray(new SshConfig[0]));
    myPanel.add(new JLabel(RemoteSdkBundle.message("label.ssh.configuration")));
    myPanel.add(myConfigs);
  }

  @Override
  public @NotNull JComponent getMainPanel() {
    return myPanel;
  }

  @Override
  public void init(@NotNull SshConfigCredentialsHolder credentials) {
    PresentableId id = credentials.getSshId();
    // With no saved id, or no configuration of that id, the combo keeps its current selection,
    // which for a fresh combo is the first configuration.
    for (int i = 0; i < myConfigs.getItemCount(); i++) {
      if (id != null && Objects.equals(myConfigs.getItemAt(i).getId(), id.getId())) myConfigs.setSelectedIndex(i);
    }
  }

  @Override
  public void saveCredentials(@NotNull SshConfigCredentialsHolder credentials) {
    SshConfig config = (SshConfig)myConfigs.getSelectedItem();
    // An empty combo has no selection, so the holder's id is set to null.
    credentials.setSshId(config == null ? null : config.createPresentableId());
  }
}
