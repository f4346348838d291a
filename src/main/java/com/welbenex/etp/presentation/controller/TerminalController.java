package com.welbenex.etp.presentation.controller;

import com.welbenex.etp.presentation.html.HTMLFormPresenter;

/**
 * The controller of a terminal: it holds the presenter of the terminal's forms.
 */
public class TerminalController {

	private final HTMLFormPresenter formPresenter;

	public TerminalController(HTMLFormPresenter formPresenter) {
		this.formPresenter = formPresenter;
	}

	public HTMLFormPresenter getFormPresenter() {
		return formPresenter;
	}
}
