/*
 * Contract for beans that convert to and from JsonObject.
 */
package br.com.quabeto.pdv.interfaces;

import javax.json.JsonObject;

public interface I_BeansControllerData {
    JsonObject beanToJson();
    JsonObject jsonToBean(JsonObject json);
}
