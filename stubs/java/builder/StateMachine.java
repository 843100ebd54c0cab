package builder;

/**
 * Framework layer: the base of the application's state machine (Codename One's UIBuilder). It builds the named
 * forms from the registered component types (the project has no UI definitions in a resource file, so a named
 * form is a form of the type registered as "Form"), shows them, keeps each form's state when it is left and
 * calls the lifecycle hooks that subclasses override.
 */
public abstract class StateMachine {
    private final java.util.Map<String, Class<?>> types = new java.util.HashMap<>();
    private final java.util.Map<String, java.util.Hashtable> formStates = new java.util.HashMap<>();
    private Resources resources;
    private String resourceName;
    private ui.Screen currentForm;

    /** The class the builder makes for a component type ("Form", "Container", "Label" ...). */
    protected void registerType(String typeName, Class<?> type) {
        types.put(typeName, type);
    }

    public void setResourceName(String name) {
        this.resourceName = name;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResources(Resources res) {
        this.resources = res;
    }

    public Resources getCurrentResources() {
        return resources;
    }

    /** Builds the named form (not shown). */
    public ui.Panel loadForm(String resPath, String name) {
        Class<?> type = types.getOrDefault("Form", ui.Screen.class);
        ui.Panel form;
        try {
            form = (ui.Panel) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build form " + name + " of type " + type.getName(), e);
        }
        form.setName(name);
        return form;
    }

    /** Builds and shows the named form (a container that is not a form only gets its hooks). */
    public ui.Panel showContainer(String name, ui.Action sourceCommand) {
        ui.Panel c = loadForm(resourceName, name);
        if (c instanceof ui.Screen) {
            showForm((ui.Screen) c);
        } else {
            onContainerEntered(c);
            onContainerReady(c);
        }
        return c;
    }

    /** Leaves the current form (keeping its state) and shows the new one, with back returning to the old. */
    private void showForm(ui.Screen form) {
        final ui.Screen previous = currentForm;
        if (previous != null) {
            formStates.put(previous.getName(), buildFormState(previous));
            onFormExited(previous);
            onStateExit(previous.getName());
            form.setBackCommand(new ui.Action("Back") {
                @Override
                public void actionPerformed(events.ActionEvent evt) {
                    returnTo(form, previous);
                }
            });
        }
        java.util.Hashtable state = formStates.get(form.getName());
        if (state != null) {
            saveFormState(form, state);
        }
        onFormEntered(form);
        form.show();
        currentForm = form;
        onFormReady(form);
    }

    private void returnTo(ui.Screen from, ui.Screen to) {
        formStates.put(from.getName(), buildFormState(from));
        onFormExited(from);
        onStateExit(from.getName());
        java.util.Hashtable state = formStates.get(to.getName());
        if (state != null) {
            saveFormState(to, state);
        }
        onFormEntered(to);
        to.showBack();
        currentForm = to;
        onFormReady(to);
    }

    /** The state of a form being left: its name and the name of its focused component. */
    protected java.util.Hashtable buildFormState(ui.Screen f) {
        java.util.Hashtable state = new java.util.Hashtable();
        if (f.getName() != null) {
            state.put("$name", f.getName());
        }
        com.codename1.ui.Component focused = f.getFormPeer().getFocused();
        if (focused != null && focused.getName() != null) {
            state.put("$focus", focused.getName());
        }
        return state;
    }

    /** Puts back a state kept by buildFormState: the named component gets the focus again. */
    protected void saveFormState(ui.Screen f, java.util.Hashtable state) {
        Object focus = state.get("$focus");
        if (focus != null) {
            com.codename1.ui.Component c = findByName((String) focus, f.getFormPeer());
            if (c != null) {
                c.requestFocus();
            }
        }
    }

    private static com.codename1.ui.Component findByName(String name, com.codename1.ui.Container root) {
        for (com.codename1.ui.Component c : root) {
            if (name.equals(c.getName())) {
                return c;
            }
            if (c instanceof com.codename1.ui.Container) {
                com.codename1.ui.Component found = findByName(name, (com.codename1.ui.Container) c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Called when the named form is left. */
    protected void onStateExit(String state) {
    }

    /** Called before a form is shown. */
    protected void onFormEntered(ui.Screen f) {
    }

    /** Called after a form is shown. */
    protected void onFormReady(ui.Screen f) {
    }

    /** Called when a form is left. */
    protected void onFormExited(ui.Screen f) {
    }

    /** Called before a container is shown. */
    protected void onContainerEntered(ui.Panel c) {
    }

    /** Called after a container is shown. */
    protected void onContainerReady(ui.Panel c) {
    }
}
