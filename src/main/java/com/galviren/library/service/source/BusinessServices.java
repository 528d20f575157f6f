/*
 * Calls two remote services with one pattern: build a RestClientBase POST that carries a JSON body
 * from DataJsonStructure and uses basic auth, with the URL and credentials taken from
 * Configuration. Then run it synchronously and copy fields of the JSON reply into a domain object.
 * Both methods return a new default-constructed object instead of null when the call fails or the
 * reply cannot be read. Only exceptions are logged; a call that does not succeed but still returns
 * parseable JSON falls through without a log entry.
 */
package com.galviren.library.service.source;

import com.galviren.library.domain.CycleLogic;
import com.galviren.library.domain.TranslateKey;
import com.galviren.library.log.LogManager;
import com.galviren.library.resource.Configuration;
import com.galviren.library.service.rest.RestClientBase;

import org.json.JSONObject;

public class BusinessServices {
    public static class Translate {
        public static TranslateKey translateKey(String keyName, String language){
            RestClientBase restClientTranslate = new RestClientBase();
            restClientTranslate.url = Configuration.Connection.getTranslateKeyUrl();
            restClientTranslate.methodCallType = RestClientBase.CallType.POST;
            restClientTranslate.data = DataJsonStructure.translateKeyJsonStructure(keyName, language);
            restClientTranslate.userName = Configuration.Connection.getTranslateKeyUser();
            restClientTranslate.password = Configuration.Connection.getTranslateKeyPass();
            restClientTranslate.isBasicAuth = true;
            restClientTranslate.isJSONPush = true;

            TranslateKey translateKey;
            try {
                // The body is parsed before isSuccessCall is checked, so a failed call whose body
                // is not JSON throws here and lands in the catch.
                final JSONObject json = new JSONObject(restClientTranslate.ExecuteCall());

                if (restClientTranslate.isSuccessCall) {
                    translateKey = new TranslateKey();
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type, so a partial reply yields the default object instead of a
                    // half-filled one.
                    translateKey.Success = json.getBoolean("Success");
                    translateKey.Message = json.getString("Message");
                    translateKey.Data = json.getString("Data");

                    return translateKey;
                }
            } catch (Exception e) {
                LogManager.Logger.logError("BusinessServices.Translate.translateKey", e);
            }

            // Reached on a failed call or any exception, so callers always receive a non-null
            // TranslateKey and must inspect its fields to tell a failure apart.
            return new TranslateKey();
        }

        /**
         * ExecuteCall runs on the calling thread, so like translateKey this must not be called
         * from the Android main thread.
         */
        public static CycleLogic cycleLogic(String externalID, String idServicio, String idMetodoPago, String moneda){
            RestClientBase restClientCycleLogic = new RestClientBase();
            restClientCycleLogic.url = Configuration.Connection.getCycleLogicKeyUrl();
            restClientCycleLogic.methodCallType = RestClientBase.CallType.POST;
            restClientCycleLogic.data = DataJsonStructure.cycleLogicJsonStructure(externalID, idServicio, idMetodoPago, moneda);
            restClientCycleLogic.userName = Configuration.Connection.getCycleLogicKeyUser();
            restClientCycleLogic.password = Configuration.Connection.getCycleLogicKeyPass();
            restClientCycleLogic.isBasicAuth = true;
            restClientCycleLogic.isJSONPush = true;

            CycleLogic cycleLogic;
            try {
                final JSONObject json = new JSONObject(restClientCycleLogic.ExecuteCall());
                JSONObject jsonData = new JSONObject();

                if (restClientCycleLogic.isSuccessCall) {
                    cycleLogic = new CycleLogic();
                    cycleLogic.Success = json.getBoolean("Success");
                    cycleLogic.Message = json.getString("Message");

                    // Unlike translateKey, the reply's Data must be a nested object holding
                    // Completado and Status; a string there throws and yields the default
                    // CycleLogic.
                    jsonData = json.getJSONObject("Data");
                    cycleLogic.Completado = jsonData.getBoolean("Completado");
                    cycleLogic.Status = jsonData.getString("Status");

                    return cycleLogic;
                }
            } catch (Exception e) {
                LogManager.Logger.logError("BusinessServices.Translate.cycleLogic", e);
            }

            // Same fallback as translateKey: a non-null CycleLogic built with its no-argument
            // constructor.
            return new CycleLogic();
        }
    }
}
