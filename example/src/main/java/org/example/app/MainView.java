/*
 * Fills its available space with a horizontal row holding a 200px welcome label followed by a new
 * customer form.
 */
package org.example.app;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

public class MainView extends HorizontalLayout {

    public MainView() {
        Label header = new Label("Welcome");
        header.setWidth("200px");
        addComponent(header);
        addComponent(new CustomerForm());
        setSizeFull();
    }
}
