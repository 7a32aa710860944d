/*
 * Collects boolean flags raised while checking a job definition and turns the flags that are set
 * into user-facing warning messages. Flags are set through setters and all default to false.
 * getWarnings builds a fresh list on each call, so the list reflects the flags at that moment.
 */
package io.zalnetia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class JobWarnings {

	private boolean jobSourceChanged;
	private boolean destinationPathChanged;
	private boolean noTrashForOverwrite = false;
	private boolean noTrashForDelete = false;
	private boolean duplicateDestination = false;
	private boolean scheduledWhileAirGapped = false;
	private boolean initialRunAirGapped = false;
	private boolean reconciliationAirGapped = false;

	/**
	 * JsonIgnore keeps Jackson from serializing the derived message list as a warnings property,
	 * so only the flags themselves are written.
	 */
	@JsonIgnore
	public List<String> getWarnings() {
		// Messages appear in a fixed order: source change, destination change, trash, the three
		// air-gap cases, then duplicate destination. An empty list means no flag is set.
		var msgs = new ArrayList<String>();
		if (jobSourceChanged) {
			msgs.add("The job source location has changed.");
		}
		if (destinationPathChanged) {
			msgs.add("The job destination path has changed.");
		}
		// The two trash flags produce at most one message: when both are set the combined deleted
		// and overwritten text is used, otherwise the text for whichever flag is set.
		if (noTrashForOverwrite && noTrashForDelete) {
			msgs.add(
					" You have no trash policy enabled, which will cause deleted and/or overwritten data to be lost. The policy may be enabled in our web platform.");
		} else if (noTrashForOverwrite) {
			msgs.add(
					"You have no trash policy enabled, which will cause overwritten data to be lost. The policy may be enabled in our web platform.");
		} else if (noTrashForDelete) {
			msgs.add(
					"You have no trash policy enabled, which will cause deleted data to be lost. The policy may be enabled in our web platform.");
		}
		// The three air-gap flags are independent, so a job that is scheduled while air-gapped and
		// also has an air-gapped initial run gets two messages.
		if (scheduledWhileAirGapped) {
			msgs.add(
					"The job is scheduled, at least once, to run when the destination volume is air-gapped, which will result in no data being synchronized.");
		}
		if (initialRunAirGapped) {
			msgs.add(
					"The initial run is scheduled to run when the destination volume is air-gapped, which will result in no data being synchronized.");
		}

		if (reconciliationAirGapped) {
			msgs.add(
					"An active job reconciliation is scheduled to run when the destination volume is air-gapped, which will result in no data being synchronized.");
		}

		// Checked last even though its field is declared before the air-gap flags, so when present
		// the duplicate-destination message always ends the list.
		if (duplicateDestination) {
			msgs.add("There is already another job with the same destination path.");
		}
		return msgs;
	}

	public boolean isJobSourceChanged() {
		return jobSourceChanged;
	}

	public void setJobSourceChanged(boolean jobSourceChanged) {
		this.jobSourceChanged = jobSourceChanged;
	}

	public boolean isDestinationPathChanged() {
		return destinationPathChanged;
	}

	public void setDestinationPathChanged(boolean destinationPathChanged) {
		this.destinationPathChanged = destinationPathChanged;
	}

	public boolean isNoTrashForOverwrite() {
		return noTrashForOverwrite;
	}

	public void setNoTrashForOverwrite(boolean noTrashForOverwrite) {
		this.noTrashForOverwrite = noTrashForOverwrite;
	}

	public boolean isNoTrashForDelete() {
		return noTrashForDelete;
	}

	public void setNoTrashForDelete(boolean noTrashForDelete) {
		this.noTrashForDelete = noTrashForDelete;
	}

	public boolean isDuplicateDestination() {
		return duplicateDestination;
	}

	public void setDuplicateDestination(boolean duplicateDestination) {
		this.duplicateDestination = duplicateDestination;
	}

	public boolean isScheduledWhileAirGapped() {
		return scheduledWhileAirGapped;
	}

	public void setScheduledWhileAirGapped(boolean scheduledWhileAirGapped) {
		this.scheduledWhileAirGapped = scheduledWhileAirGapped;
	}

	public boolean isInitialRunAirGapped() {
		return initialRunAirGapped;
	}

	public void setInitialRunAirGapped(boolean initialRunAirGapped) {
		this.initialRunAirGapped = initialRunAirGapped;
	}

	public boolean isReconciliationAirGapped() {
		return reconciliationAirGapped;
	}

	public void setReconciliationAirGapped(boolean reconciliationAirGapped) {
		this.reconciliationAirGapped = reconciliationAirGapped;
	}
}
