/*
 * Checks the validation behind registration: the patient form's field errors and the server's
 * refusal of an existing user, and the dependent form's date, gender and relationship rules.
 * Errors are read from the EditText error of each field after a submit, by the keyboard's done
 * action or by the registration menu item. The dependent form is driven partly by calling its
 * methods directly, onDateSet and convertirRelacionParentesco, and its effect is read from
 * ListData.PatientData.getDependents(). The Thai case shows a platform date picker, a Buddhist-era
 * display and common-era data sent to the server.
 */
package com.beldero.beldero1.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import com.beldero.beldero1.AppDriver;
import com.galviren.library.domain.LoginInfoApp;
import com.galviren.library.domain.PatientService;
import com.galviren.library.resource.ListData;
import com.google.gson.JsonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The checks and rules the registration jobs rest on: the patient form's checks and the server's
 * refusal, the dependent's date, gender and relationship rules (Thai picker included).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

    /**
     * Returns the field's error as text, or null when none is set, so that assertNull can show a
     * check passed.
     */
    private static String error(AppDriver app, String id) {
        CharSequence e = ((EditText) app.find(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void patientFormChecksAndServerRefusal() {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        app.click("botonRegistro");
        // The name has 31 characters (11 + 1 + 9 + 1 + 9), one over the 30 allowed.
        app.type("nombrePaciente", "Maximiliano Alejandro Fernández").type("email", "abc");
        // The done action on the last field submits. The untouched last name, gender and country
        // are reported as required, "12345" is too short and "12346" does not match.
        app.type("clave", "12345").type("confirmarClave", "12346").imeDone("confirmarClave");
        assertTrue(app.current() instanceof RegistroActivity);
        assertEquals("El nombre no puede tener más de 30 caracteres", error(app, "nombrePaciente"));
        assertEquals("Este campo es obligatorio", error(app, "apellido"));
        assertEquals("El correo electrónico no es válido", error(app, "email"));
        assertEquals("Este campo es obligatorio", error(app, "sexo"));
        assertEquals("Este campo es obligatorio", error(app, "pais"));
        assertEquals("La contraseña es demasiado corta", error(app, "clave"));
        assertEquals("Las contraseñas no coinciden", error(app, "confirmarClave"));

        // 21 characters are too long, and an empty confirmation also fails to match.
        app.type("clave", "123456789012345678901").type("confirmarClave", "").imeDone("confirmarClave");
        assertEquals("La contraseña es demasiado larga", error(app, "clave"));
        assertEquals("Las contraseñas no coinciden", error(app, "confirmarClave"));

        // A valid form for a user the server already has: its message, and the form stays.
        app.type("nombrePaciente", "Ana").type("apellido", "Pérez").type("email", "paciente@example.com");
        app.click("sexo").pick("Femenino").pick("Venezuela");
        app.type("clave", "clave123").type("confirmarClave", "clave123").imeDone("confirmarClave");
        // The form passes every local check, so the server's refusal is what keeps the user on the
        // form with its message.
        assertTrue(app.current() instanceof RegistroActivity);
        assertTrue(app.describe(), app.describe().contains("Ya existe un usuario registrado con ese nombre."));
    }

    @Test
    public void dependentDateGenderAndRelationshipRules() throws Exception {
        AppDriver.backend();
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
        // start() returns the activity, so its methods can be called directly.
        RegistroDependienteActivity form = (RegistroDependienteActivity) app.start(RegistroDependienteActivity.class);

        // Gender and relationship left empty; a birth date after today.
        app.type("editTextNombre", "Tomás").type("editTextApellido", "Pérez");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calling onDateSet with a null dialog sets the date without the picker; tomorrow is after
        // today and must be refused.
        form.onDateSet((com.galviren.controls.date.DatePickerDialog) null, tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        app.menu("action_registro");
        assertTrue(app.current() instanceof RegistroDependienteActivity);
        assertEquals("Este campo es obligatorio", error(app, "editTextGenero"));
        assertEquals("Este campo es obligatorio", error(app, "editTextParentesco"));
        assertEquals("La fecha de nacimiento no es válida", error(app, "editTextFechaNacimiento"));
        // Today is not after today.
        Calendar today = Calendar.getInstance();
        ((EditText) app.find("editTextFechaNacimiento")).setError(null);
        // The error was cleared just before, so a null error after this submit means today passed
        // the check and is not an old error left over.
        form.onDateSet((com.galviren.controls.date.DatePickerDialog) null, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        app.menu("action_registro");
        assertNull(error(app, "editTextFechaNacimiento"));

        // Relationship labels in other languages map to the Spanish value the server stores, and a
        // Spanish label comes back unchanged.
        assertEquals("Madre", form.convertirRelacionParentesco("Mother"));
        assertEquals("Padre", form.convertirRelacionParentesco("Baba"));
        assertEquals("Cónyugue", form.convertirRelacionParentesco("дружина"));
        assertEquals("Cónyugue", form.convertirRelacionParentesco("คู่สมรส"));
        assertEquals("Hijo(a)", form.convertirRelacionParentesco("เด็ก"));
        assertEquals("Otro", form.convertirRelacionParentesco("Other"));
        assertEquals("Madre", form.convertirRelacionParentesco("Madre"));

        // In Thai the picker is the Buddhist one; labels of another language reach the server in
        // Spanish and the Buddhist year goes back to the common era.
        LoginInfoApp.getLoginInfo().idioma = "Tailandés";
        // With the language set to Tailandés, the field opens the platform DatePickerDialog
        // instead of the library one.
        app.click("editTextFechaNacimiento");
        assertTrue(app.topDialog() instanceof DatePickerDialog);
        DatePicker picker = ((DatePickerDialog) app.topDialog()).getDatePicker();
        picker.updateDate(2000, Calendar.MAY, 10);
        app.click("button1");
        // The display uses the Buddhist year: 2000 + 543 = 2543, day first.
        assertEquals("10/5/2543", ((EditText) app.find("editTextFechaNacimiento")).getText().toString());
        // English labels are typed in, and they must reach the server as Femenino and Hijo(a).
        app.type("editTextGenero", "Female").type("editTextParentesco", "Child");
        app.menu("action_registro");

        // The new dependent is found by full name, and the last match wins; with no match, added
        // stays null and the next assertion throws.
        PatientService added = null;
        for (PatientService p : ListData.PatientData.getDependents().getData()) {
            if ("Tomás Pérez".equals(p.Nombre_Completo)) {
                added = p;
            }
        }
        assertEquals("Femenino", added.Sexo);
        assertEquals("Hijo(a)", added.Tipo_Relacion);
        // The stored birth date is back in the common era: 2543 − 543 = 2000.
        assertEquals("2000-05-10", new SimpleDateFormat("yyyy-MM-dd").format(added.Fecha_de_Nacimiento));
    }

    /** A dependent with no unlimited-window date is listed, and so are the ones after it. */
    @Test
    public void dependentWithoutWindowDateIsListed() {
        // The second seeded patient gets a JSON null for its window date before login loads the
        // dependents.
        AppDriver.backend().records("pacientes").get(1).getAsJsonObject().add("Ventana_Ilimitada__c", JsonNull.INSTANCE);
        AppDriver app = new AppDriver();
        app.start(LoginPacienteActivity.class);
        app.type("usernameEditText", "paciente@example.com").type("claveEditText", "clave123").click("loginButton");
        // Joining names with ";" makes the check cover order and adjacency: Luis must be listed,
        // with Sofía right after him.
        StringBuilder names = new StringBuilder();
        for (PatientService p : ListData.PatientData.getDependents().getData()) {
            names.append(p.Nombre_Completo).append(';');
        }
        assertTrue(names.toString(), names.toString().contains("Luis Pérez;Sofía Pérez;"));
    }
}
