/*
 * Shows a modal window that lists prescribers matching a search text and returns the chosen
 * prescriber's id to the calling screen. showTablePrescritor builds the window, starts a first
 * search and blocks in showAndWait. fireSearch and executePrescritorTextSearch start a daemon
 * thread running runTask_SearchPrescritor, which queries the server or the local database. It
 * hands a JSON result back to the FX thread through Platform.runLater, where processReturnThread
 * fills the table. The visibility of progressWait is the busy flag shared by these steps, and a
 * double-click or Enter on a row sends {"id_cfg120": n} to interpreteButtonClick with code 2.
 */
package br.com.quabeto.pdv.screens;

import br.com.quabeto.pdv.engines.CommLocalDB;
import br.com.quabeto.pdv.engines.CommServerApplication;
import br.com.quabeto.pdv.engines.ConfigurationApp;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ScreenPDV_TablePrescritor {
    /**
     * Kept as a field so processReturnThread, called later on the FX thread, can refill it; each
     * row is a Map keyed n_name, n_conselho and id_cfg120.
     */
    private TableView tableViewPrescritor = new TableView();//Table
    /**
     * Besides showing progress, its visibility tells executePrescritorTextSearch whether a search
     * is still running.
     */
    private ProgressIndicator progressWait = new ProgressIndicator();

    //Threads
    private Thread thSearch;
    //Threads

    public void showTablePrescritor(ScreenPDV_ItemSNGPCOthers itemSNGPCOthers, String _text_search) {
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        try {
            //Stage
            Stage stage = new Stage();
            stage.setTitle("Resultado da consulta dos prescritores");
            stage.setResizable(false);

            //pane
            BorderPane paneSearchPrescritor = new BorderPane();
            //scene
            Scene scene = new Scene(paneSearchPrescritor, 500, 350);
            scene.getStylesheets().clear();
            // The CSS path is turned into a file URL; backslashes become forward slashes so a
            // Windows path still forms a valid URL.
            scene.getStylesheets().add("file:///" + cfg.getCSSFile().getAbsolutePath().replace("\\", "/"));

            //pane of top
            GridPane paneSearch = new GridPane();
            //Column
            ColumnConstraints cc1 = new ColumnConstraints();
            // The search field takes 90% of the top row and the search button the remaining 10%.
            cc1.setPercentWidth(90);
            ColumnConstraints cc2 = new ColumnConstraints();
            cc2.setPercentWidth(10);
            //Components
            TextField textSearch = new TextField();
            textSearch.setId("textField_Top_Search");
            textSearch.setText(_text_search);
            Button button = new Button();
            button.setId("btn_Search_Generical");
            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    try {
                        // Each click starts a new search with the field's current text, then gives
                        // focus back to the field for the next query.
                        fireSearch(textSearch.getText());
                        textSearch.requestFocus();
                    } catch (Exception err) {
                        err.printStackTrace();
                        cfg.showMsg("Falha no click do botão", err.getMessage(), Alert.AlertType.ERROR);
                    }
                }
            });
            // Enter goes through button.fire so typing and clicking share the same search path;
            // Escape closes the whole window.
            textSearch.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    stage.close();
                    event.consume();
                }
                if (event.getCode() == KeyCode.ENTER) {
                    button.fire();
                    event.consume();
                }
            });

            paneSearch.getColumnConstraints().addAll(cc1, cc2);
            paneSearch.add(textSearch, 0, 0);
            paneSearch.add(button, 1, 0);

            // Column
            TableColumn<Map, String> nomePrescritor = new TableColumn("Nome do prescritor");
            // The key must match the one processReturnThread puts in each row map, or the column
            // shows empty cells.
            nomePrescritor.setCellValueFactory(new MapValueFactory<>("n_name"));
            nomePrescritor.setMinWidth(350);
            nomePrescritor.setId("column_alignLeft");
            TableColumn<Map, String> numConsPrescritor = new TableColumn("Número conselho");
            numConsPrescritor.setCellValueFactory(new MapValueFactory<>("n_conselho"));
            numConsPrescritor.setMinWidth(140);
            numConsPrescritor.setId("column_alignRight");

            // Double-clicks on a column header are ignored so that sorting by a header does not
            // pick a row.
            tableViewPrescritor.setOnMouseClicked(mouseEvent -> {
                if (mouseEvent.getClickCount() == 2) {
                    if (mouseEvent.getTarget() instanceof TableColumnHeader) {
                        // Do nothing.

                    } else {

                        Map selected = (Map) tableViewPrescritor.getSelectionModel().getSelectedItem();
                        if (selected == null) {
                            return;
                        }
                        JsonObjectBuilder selectedInfo = Json.createObjectBuilder();
                        // The id was stored as an Integer object in the row map; toString and
                        // parseInt turn it back into an int for the JSON payload.
                        selectedInfo.add("id_cfg120", Integer.parseInt(selected.get("id_cfg120").toString()));
                        // Code 2 tells the caller that a prescriber was selected; the window
                        // closes right after.
                        itemSNGPCOthers.interpreteButtonClick(2, selectedInfo.build());
                        stage.close();
                    }
                }
            });

            tableViewPrescritor.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    textSearch.requestFocus();
                    event.consume();
                }
                // Enter on the table confirms the selected row exactly as a double-click does;
                // with no selection nothing happens.
                if (event.getCode() == KeyCode.ENTER) {
                    Map selected = (Map) tableViewPrescritor.getSelectionModel().getSelectedItem();
                    if (selected == null) {
                        return;
                    }
                    JsonObjectBuilder selectedInfo = Json.createObjectBuilder();
                    selectedInfo.add("id_cfg120", Integer.parseInt(selected.get("id_cfg120").toString()));
                    itemSNGPCOthers.interpreteButtonClick(2, selectedInfo.build());
                    event.consume();
                    stage.close();
                }
            });

            tableViewPrescritor.getColumns().add(nomePrescritor);
            tableViewPrescritor.getColumns().add(numConsPrescritor);

            paneSearchPrescritor.setTop(paneSearch);
            paneSearchPrescritor.setCenter(tableViewPrescritor);

            progressWait.setMaxHeight(35);
            progressWait.setMaxWidth(35);
            progressWait.setVisible(false);
            progressWait.setId("progressIndicator");
            paneSearchPrescritor.setBottom(progressWait);

            // Filter at scene level so F4 repeats the search and Escape closes the window wherever
            // focus is.
            scene.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
                if (event.getCode() == KeyCode.F4) {
                    button.fire();
                    event.consume();
                }
                if (event.getCode() == KeyCode.ESCAPE) {
                    stage.close();
                    event.consume();
                }
            });

            stage.getIcons().add(cfg.getIconImage("", "favicon.png"));
            stage.setScene(scene);
            // Application-modal plus showAndWait means the caller is blocked until a row is chosen
            // or the window is closed.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.centerOnScreen();
            // The first search starts before the window is shown; its result arrives through
            // Platform.runLater once the FX thread runs queued work again.
            fireSearch(textSearch.getText());
            stage.showAndWait();

        } catch (Exception err) {
            cfg.showMsg("Falha em showTablePrescritor", err.getMessage(), Alert.AlertType.ERROR);
            cfg.addMsgToLog("showTablePrescritor", err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Wraps the text as {"text_search": text}, the shape both the server and the local search
     * read.
     */
    private void fireSearch(String _textSearch) {
        JsonObjectBuilder paramSearch = Json.createObjectBuilder();
        paramSearch.add("text_search", _textSearch);
        executePrescritorTextSearch(paramSearch.build());
    }

    private void executePrescritorTextSearch(JsonObject _paramSearch) {
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        // A second search is refused with an informational message instead of being queued while
        // the first is still pending.
        if (progressWait.isVisible()) {
            cfg.showMsg("Em processamento", "Aguarde o processamento terminar para continuar com outra consulta", Alert.AlertType.INFORMATION);
        } else {
            try {
                // Set on the FX thread before the thread starts, so any later call already sees
                // the window as busy.
                progressWait.setVisible(true);
                Runnable taskNew = new Runnable() {
                    @Override
                    public void run() {
                        runTask_SearchPrescritor(_paramSearch);
                    }
                };
                Thread th = new Thread(taskNew);
                // Daemon, so a search still waiting for an answer does not keep the JVM alive
                // after the app exits.
                th.setDaemon(true);
                th.start();
            } catch (Exception err) {
                err.printStackTrace();
                cfg.showMsg("Falha em executePrescritorTextSearch", err.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("executePrescritorTextSearch", err.getMessage());
            }
        }
    }

    /**
     * Runs on the background thread and touches no controls; every outcome, success or failure, is
     * posted to processReturnThread, which hides the progress indicator.
     */
    public void runTask_SearchPrescritor(JsonObject _paramSearch) {
        JsonObjectBuilder returnDataThreadFail = Json.createObjectBuilder();
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        try {
            // The contingency flag picks the local database instead of the server endpoint.
            if (!cfg.isContingenciaQuabeTo()) {//Server App
                CommServerApplication comm = CommServerApplication.getInstance();
                String loadData = comm.sendDataToServer(cfg.getConfigFile().getProperty("url_app"), "/060_EST/MainEntranceNoTransaction",
                        "cmd=EST_025_LIST_PROFESSIONAL", comm.formatParametersLoadPrescritor(cfg, _paramSearch.getString("text_search")));
                // A null reply is turned into a failure object with result "-", so the user sees
                // the msg text as a warning.
                if (loadData == null) {
                    returnDataThreadFail.add("msg", "Ao solicitar listagem dos prescritores " + cfg.getConfigFile().getProperty("url_app") + " Resposta: " + loadData);
                    returnDataThreadFail.add("result", "-");
                    Platform.runLater(() -> {
                        processReturnThread(returnDataThreadFail.build());
                    });
                } else {
                    JsonObject jObj = comm.parserResultServerToJsonWithoutMsg(loadData);
                    Platform.runLater(() -> {
                        processReturnThread(jObj);
                    });
                }
            } else {//Local app
                CommLocalDB loc = CommLocalDB.getInstance();
                JsonObject localDB = loc.executeSearchPrescritors(_paramSearch);
                Platform.runLater(() -> {
                    processReturnThread(localDB);
                });
            }
        } catch (Exception err) {
            // Any exception, including from parsing the server reply, is reported in the same
            // failure shape.
            returnDataThreadFail.add("msg", "Falha em Thread. Mensagem: " + err.getMessage());
            returnDataThreadFail.add("result", "-");
            Platform.runLater(() -> {
                processReturnThread(returnDataThreadFail.build());
            });
        }
    }

    /**
     * Runs on the FX thread. A "result" of "+" means success, with rows stored under cfg120_1,
     * cfg120_2, … up to the first missing key; with cfg120_1 and cfg120_2 present, the loop reads
     * both and stops when index reaches 3.
     */
    public void processReturnThread(JsonObject _dataResult) {//Searches received, process results
        // Hidden first so a new search is allowed again even when this result is a failure.
        progressWait.setVisible(false);
        ConfigurationApp cfg = ConfigurationApp.getInstance();
        int index = 0;
        if (_dataResult.getString("result").equalsIgnoreCase("+")) {
            try {
                ObservableList<Map> data = FXCollections.observableArrayList();
                while (true) {
                    index++;
                    JsonObject readLine = _dataResult.getJsonObject("cfg120_" + index);
                    if (readLine == null) {
                        break;
                    }
                    Map<String, Object> dataRow = new HashMap<>();
                    dataRow.put("n_name", readLine.getString("nome"));
                    dataRow.put("n_conselho", readLine.getString("conselho"));
                    dataRow.put("id_cfg120", readLine.getInt("id_cfg120"));
                    data.add(dataRow);//alimenta table-grid com array de dados loaded
                }
                // The table's rows are replaced as a whole, not merged with the previous results.
                tableViewPrescritor.getItems().clear();
                tableViewPrescritor.getItems().addAll(data);

                if (index > 0) {
                    // Focuses the table and selects its first row so Enter can confirm it straight
                    // away without using the mouse.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            tableViewPrescritor.requestFocus();
                            tableViewPrescritor.getSelectionModel().select(0);
                            tableViewPrescritor.getFocusModel().focus(0);
                        }
                    });
                }
                progressWait.setVisible(false);
            } catch (Exception err) {
                err.printStackTrace();
                cfg.showMsg("Falha em processReturnThread", err.getMessage(), Alert.AlertType.ERROR);
                cfg.addMsgToLog("processReturnThread", err.getMessage());
            }
        } else {
            // Any result other than "+" shows the server or thread message, and the table keeps
            // the rows from the previous search.
            cfg.showMsg("Resultado da consulta", _dataResult.getString("msg"), Alert.AlertType.WARNING);
        }
    }

}
