/*
 * Lets Enter typed in a wizard field act as a click on the wizard's Next button; only the typed
 * '\n' character counts, and key presses and releases are ignored.
 */
package Forms;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class EnterKeyListener implements KeyListener
{

  EnterKeyListener(FormsWizard owner)
  {
    super();
    this.wizard = owner;
  }

  private FormsWizard wizard;

  @Override
  public final void keyTyped(KeyEvent keyEvent)
  {
    if (keyEvent.getKeyChar() == '\n')
    {
      // here we forward enter to next button
      this.wizard.nextButton.doClick();
    }
  }

  @Override
  public final void keyPressed(KeyEvent keyEvent)
  {
  }

  @Override
  public final void keyReleased(KeyEvent keyEvent)
  {
  }
}
