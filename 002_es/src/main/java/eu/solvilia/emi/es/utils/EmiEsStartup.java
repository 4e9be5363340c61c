package eu.solvilia.emi.es.utils;

import de.fzj.solvilia.wsrflite.Kernel;

/**
 * A hook to initialize the XNJSHelper on startup
 */
public class EmiEsStartup implements Runnable {

	private Kernel kernel;
	
	public EmiEsStartup(Kernel kernel) {
		this.kernel=kernel;
	}
	
	@Override
	public void run()
	{
		try{
			// Creates the helper at startup so XNJS starts with the server. Failures are rethrown
			// unchecked because run() cannot throw checked exceptions.
			XNJSHelper.get(kernel);
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}

}
