/*
 * Contract for screens that expose and accept their JavaFX Stage.
 */
package br.com.quabeto.pdv.interfaces;

import javafx.stage.Stage;

public interface I_Screens_PDV {
    javafx.stage.Stage getStageScreen();
    void setStageScreen(javafx.stage.Stage stage);
}
