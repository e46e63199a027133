/*
 * Builds a vertical, spaced form with a title, a name field and a save button; clicking the button
 * shows a notification with the field's current text.
 */
package org.example.app;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

public class CustomerForm extends VerticalLayout {

    private final TextField name = new TextField("Name");

    public CustomerForm() {
        Label title = new Label("Customer");
        Button save = new Button("Save");
        save.addClickListener(event -> Notification.show("Saved " + name.getValue()));
        setSpacing(true);
        addComponents(title, name, save);
    }
}
