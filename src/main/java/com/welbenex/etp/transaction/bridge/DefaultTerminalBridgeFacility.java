package com.welbenex.etp.transaction.bridge;

import com.welbenex.etp.presentation.controller.TerminalController;

/**
 * The facility of a task that runs at a terminal, whose controller presents its forms.
 */
public class DefaultTerminalBridgeFacility extends BridgeFacility {

	private final TerminalController controller;

	public DefaultTerminalBridgeFacility(TaskInformation currentTask, TerminalController controller) {
		super(currentTask);
		this.controller = controller;
	}

	public TerminalController getController() {
		return controller;
	}
}
