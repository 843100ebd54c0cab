/*
 * Forwards each action event, together with the PasswordChangeScreen it was created for, to a
 * static handler on that screen; because the constructor is private, instances come only from
 * create.
 */
package app.admission;

final class DelegatingActionListener2 implements events.ActionListener
{
    private final PasswordChangeScreen owner;

    private DelegatingActionListener2(PasswordChangeScreen owner)
    {
        this.owner = owner;
    }

    public static events.ActionListener create(PasswordChangeScreen owner)
    {
        return new DelegatingActionListener2(owner);
    }

    @Override
    public void actionPerformed(events.ActionEvent event)
    {
        PasswordChangeScreen.access$400(this.owner, event);
    }
}
