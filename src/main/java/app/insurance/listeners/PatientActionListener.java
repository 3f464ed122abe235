package app.insurance.listeners;

import app.model.PatientInfo;

/**
 * Notifies when a patient record is long-pressed or tapped.
 */
public interface PatientActionListener {
    void onPatientLongClick(PatientInfo patientInfo);
    void onPatientClick(PatientInfo patientInfo);

}
