// Stand-in for the host's wizard step.
package com.intellij.ide.wizard;

import javax.swing.JComponent;

public abstract class AbstractWizardStepEx {
  private final String myTitle;

  public AbstractWizardStepEx(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }

  public enum CommitType {Prev, Next, Finish}

  public abstract Object getStepId();

  public abstract Object getNextStepId();

  public abstract Object getPreviousStepId();

  public abstract boolean isComplete();

  public abstract void commit(CommitType commitType);

  public abstract JComponent getComponent();

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  public void _init() {
  }

  public void dispose() {
  }
}
