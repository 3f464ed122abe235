package app.insurance.listeners;

import app.model.PatientInfo;

/**
 * Notifies when a patient record is added or removed.
 */
public interface PatientActionListener {
    void onPatientAdded(PatientInfo patientInfo);
    void onPatientRemoved(PatientInfo patientInfo);

}
