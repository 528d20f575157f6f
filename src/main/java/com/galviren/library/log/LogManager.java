package com.galviren.library.log;

import android.util.Log;

import com.galviren.library.business.VCHISuite;
import com.galviren.library.domain.LoginInfoApp;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogManager {

	public static class Logger {

		public static void initLogger(){
			// Installs the crash reporter on the app tracker. See initCrashConfiguration about
			// calling it more than once.
			LogAnalytics.initCrashConfiguration(LogAnalytics.TrackerName.APP_TRACKER);
		}

		/**
		 * @param tag
		 *            representa la vista donde sucedio el evento o la accion que
		 *            genera el error
		 * @param exception
		 *            representa el log que se quiere enviar a analitics
		 */
		public static void logError(String tag, Exception exception) {
			// Writes to logcat and also sends the full stack trace to analytics as a non-fatal
			// exception.
			Log.e(tag, createMessage(tag, exception));
			sendLogException(tag, exception);
		}

		/**
		 * @param tag
		 *            representa la vista donde sucedio el evento o la accion que
		 *            genera el error
		 * @param exception
		 *            datos de la excepcion.
		 */
		private static String createMessage(String tag, Exception exception) {
			return String.format("Tag: %s | Message: %s | StackTrace: %s", tag,
					exception != null ? exception.getMessage() : "",
					exception != null ? Log.getStackTraceString(exception) : "");
		}

		/**
		 * @param path
		 *            nombre del activity o clase donde se navegó.
		 */
		public static void sendLogScreen(String path) {
			LogAnalytics.sendPath(LogAnalytics.TrackerName.APP_TRACKER, path);
		}

		/**
		 * @param tag
		 *         representa la vista donde se generó la excepción.
		 * @param exception
		 *         excepción a registrar.
		 */
		public static void sendLogException(String tag, Exception exception) {
			// extraemos el stackTrace de la excepcion
			StringWriter sw = new StringWriter();
			// exception must be non-null here. Unlike createMessage, this method has no null
			// check.
			exception.printStackTrace(new PrintWriter(sw));
			String user ="Desconocido";
			String idPaciente = "idPaciente";
			// A failing lookup only changes the user label, and the exception is still sent.
			// idPaciente keeps its placeholder text unless a non-empty id is found.
			try {
				if (LoginInfoApp.getLoginInfo() != null && LoginInfoApp.getLoginInfo().nombreUsuario != null && !LoginInfoApp.getLoginInfo().nombreUsuario.isEmpty()) {
					user = LoginInfoApp.getLoginInfo().nombreUsuario;
				} else {
					if (VCHISuite.AutenticationSuite.isLoginRemember()) {
						user = VCHISuite.AutenticationSuite.getUserLoginRemember();
					}
				}
				if (LoginInfoApp.getLoginInfo() != null && LoginInfoApp.getLoginInfo().idPaciente != null && !LoginInfoApp.getLoginInfo().idPaciente.isEmpty()) {
					idPaciente = LoginInfoApp.getLoginInfo().idPaciente;
				}
			} catch (Exception exc) {
				user = "NoObtenido";
			}

			// Label format is user:idPaciente:tag, e.g. "Desconocido:idPaciente:Login" when nobody
			// is logged in and no login is remembered.
			LogAnalytics.sendException(
					LogAnalytics.TrackerName.APP_TRACKER,
					user + ":"+idPaciente +":" +tag,
					sw.toString(), false);
		}

		public static void sendLogEvent(String category, String action, String label) {
			LogAnalytics.sendEvent(LogAnalytics.TrackerName.APP_TRACKER, category, action, label);
		}

		/**
		 * Same user lookup as sendLogException: first the login name, then the remembered login,
		 * otherwise "Desconocido". If the lookup throws, it gives "NoObtenido".
		 */
		public static String getUserNameForLog(){
			String user ="Desconocido";
			try{
				if (LoginInfoApp.getLoginInfo() != null && LoginInfoApp.getLoginInfo().nombreUsuario != null && !LoginInfoApp.getLoginInfo().nombreUsuario.isEmpty()) {
					user = LoginInfoApp.getLoginInfo().nombreUsuario;
				} else {
					if (VCHISuite.AutenticationSuite.isLoginRemember()) {
						user = VCHISuite.AutenticationSuite.getUserLoginRemember();
					}
				}
			}catch (Exception exc){
				user = "NoObtenido";
			}
			return user;
		}
	}
}
