/*
 * Runs the update flow when the mouse is released over the update toolbar button. Each call builds
 * a Spring context from two classpath XML files, gets the update processor bean, and has it ask
 * the user on the main shell before applying the update.
 */
package com.talveno.mobilize.jte.tabs.common.listeners;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.update.service.UpdateProcessorService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class UpdateAvailableListener extends SigMouseListener {
	@Override
	protected void execute() {
		ClassPathXmlApplicationContext appContext = null;
		appContext = new ClassPathXmlApplicationContext(
				new String[] { "/META-INF/applicationContext-db.xml",
						"/META-INF/applicationContext-main.xml" });
		try {
			BeanFactory factory = (BeanFactory) appContext;

			// Kick off update logic after asking the user for confirmation.
			UpdateProcessorService updateProcessorService = (UpdateProcessorService)factory.getBean("updateProcessorService");
			updateProcessorService.applyUpdateWithConfirmation(ThickClient.getShell());
		} finally {
			// The context is closed in finally, so it is released even if the bean lookup or the
			// update throws.
			appContext.close();
		}
	}
}
