/*
 * Keeps one shared controller that loads a service implementation by its fully qualified class
 * name through reflection, stores it, and hands it out until cleared. Callers create the instance
 * first and then fetch it with getInstanceServicePBM. A failed creation leaves any previously
 * stored instance in place.
 */
package br.com.quabeto.pdv.controller;

import br.com.quabeto.pbm.I_PBM_Services;

import java.lang.reflect.Constructor;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ControllerDataPBM {

    private static ControllerDataPBM singleton_ControllerDataPBM = null;
    
    private I_PBM_Services instanceServicePBM = null;
 
    public static ControllerDataPBM getInstance() {

        if (singleton_ControllerDataPBM == null) {
            singleton_ControllerDataPBM = new ControllerDataPBM();
        }
        
        return singleton_ControllerDataPBM;
    }

    /**
     * Returns JSON with result "+" on success. On any failure it returns "-" with the exception
     * message, for example an unknown class, no no-argument constructor, or a class that does not
     * implement I_PBM_Services.
     */
    public JsonObject createInstanceServicePBM(String classServicePBM) {

        JsonObjectBuilder resultServicePBM = Json.createObjectBuilder();

        try {
            
            Constructor<?> cons = Class.forName(classServicePBM).getDeclaredConstructor();
        
            instanceServicePBM = (I_PBM_Services) cons.newInstance();
            
            resultServicePBM.add("result", "+");
            resultServicePBM.add("msg", "Instância do PBM " + classServicePBM + " criada com sucesso");

        } catch (Exception ex) {
            ex.printStackTrace();
            resultServicePBM.add("msg", "Falha em startServicePBM " + classServicePBM + " > " + ex.getMessage());
            resultServicePBM.add("result", "-");
        }

        return resultServicePBM.build();
    }
    
    
    public void clearInstanceServicePBM() {
        instanceServicePBM = null;
    }    
    
    public I_PBM_Services getInstanceServicePBM() {
        return instanceServicePBM;
    }
    
}
