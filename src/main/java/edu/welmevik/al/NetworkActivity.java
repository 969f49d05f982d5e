package edu.welmevik.al;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * This class is a base class for Activities that need to connect
 * with a bound instance of the NetworkService.  It handles unbinding
 * and binding with the NetworkService and then stores a variable
 * that holds a reference to the networkService instance to which
 * the subclass can make calls as needed.  It is up to the subclass
 * to specify the actions that should be performed upon a successful
 * connection with the NetworkService by overriding the doUpdate()
 * method.
 *
 */
public class NetworkActivity extends ALBaseActivity implements ServiceConnection {

    /**
     * The bound NetworkService, or null while not bound.
     */
    protected NetworkService networkService;
    
    /**
     * Lifecycle method for when the Activity gains foreground focus
     *
     * Binds this Activity with an instance of the NetworkService.
     * Note that this is called each time the Activity resumes focus.
     * @see doUpdate() and onServiceConnected(...)
     */
    @Override
    protected void onResume(){
        super.onResume();
        // Bound on every resume and released in onPause, so the service is held only while this
        // activity is in the foreground.
        bindService(new Intent(this, NetworkService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Lifecycle method for when Activity loses foreground focus.
     *
     * Releases the binding with the NetworkService and sets the
     * service reference to null.  
     * Note that this is called whenever the Activity loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Bound in every onResume, so unbound here even before the connection arrives; a late
        // onServiceConnected then no longer runs doUpdate while paused.
        unbindService(this);
        // Cleared along with the unbind, so subclasses see null and treat the network as
        // unavailable until the next bind.
        networkService = null;
    }

    /**
     * Method called when this activity binds to the network service.
     * The method sets the value of the networkService 
     * instance variable by casting the binder and getting the service
     * reference from it.  
     * Finally, it calls the method doUpdate() when the NetworkService
     * is ready for network operations.
     * 
     * @see doUpdate()
     */
    public void onServiceConnected(ComponentName className, IBinder binder) {
       
        // The cast requires the service to return a NetworkService.LocalBinder. The reference is
        // set before doUpdate() so that overrides can use it.
        networkService = ((NetworkService.LocalBinder)binder).getService();
        doUpdate();
    }

    /**
     * Method called when this activity loses its connection to the network
     * service. The method sets the value of the networkService
     * instance variable to null.
     */    
    public void onServiceDisconnected(ComponentName arg0) {
        
        // Called on unexpected loss of the service. Code using networkService must check for null,
        // as LoginActivity does.
        networkService = null;   
    }
    
    /**
     * Method called when this activity binds to the network service.
     * This method is meant to be overridden by sub-classes of the
     * NetworkActivity that need to act once the service is available.
     */
    protected void doUpdate() {
        
    }    

}
