package com.ixvimex.smartrouting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvimex.ApplicationContextProvider;
import com.ixvimex.GCRoute;
import com.ixvimex.MapFragment;
import com.ixvimex.R;
import com.ixvimex.RouteManager;
import com.ixvimex.UserDataListFragment;
import com.ixvimex.data.GCRouteStop;
import com.ixvimex.support.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento que muestra la lista de stops de la ruta actual tipificados como un problema
 */
public class QualitySettingsFragment extends Fragment
{

    //====================================================================================
    // Members
    //====================================================================================
    private RecyclerView.LayoutManager mREList_lm;

    /**
     * Key of the boolean set to true in the result that closeMyFragment sends.
     */
    public static final String EXTRA_QUALITY = "quality_caller";

    //====================================================================================
    // Initialization
    //====================================================================================
    private ImageButton ib_back;//ImageButton para cerrar la vista y volver al editingview
    private GCRoute mCurrentRoute; //Route actual
    private List<GCRouteStop> mListHazards = new ArrayList<GCRouteStop>(); //Lista con los RouteStops

    //====================================================================================
    // Receiver
    //====================================================================================
    //Cierra el fragmento cuando se recibe alguno de los eventos registrados y el editingview está abierto
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two registered actions are delivered here, so action is not null when the
            // switch reads it.
            switch (action) {
                case "Gec_Event_QualityClosed":
                case "Gec_Event_EditActionMap":
                    // While the editing view is closed, both events are ignored and the fragment
                    // stays open.
                    if (MapFragment.mEditingviewOpen == true)

                        closeMyFragment();

                    break;
            }
        }
    };

    /**
     * Obtiene la ruta actual
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes a current route exists; onCreateView iterates it without a null check.
        mCurrentRoute = RouteManager.get().getCurrentRoute();//Sacamos la ruta actual
    }

    /**
     * Registra el receptor de eventos
     */
    @Override
    public void onStart() {
        super.onStart();
        //Recibir cuando el Editingview se cierra
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_EditActionMap"));
        // One receiver handles both actions. It is unregistered in onStop.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("Gec_Event_QualityClosed"));
    }

    //==================================================================================
    // Create View
    //==================================================================================

    /**
     * Crea la vista del fragment con la lista de stops problemáticos.
     *
     * @param savedInstanceState
     * @return Vista que contiene el fragment.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View quality_layout = inflater.inflate(R.layout.fragment_quality_settings, container, false);
        //Inicializamos ib_back
        ib_back = (ImageButton) quality_layout.findViewById(R.id.ib_back);
        // The back button closes the fragment the same way the broadcast events do, including
        // posting the result.
        ib_back.setOnClickListener(view -> closeMyFragment());//ibtn de finalizar la vista
        RecyclerView rulerSettings = (RecyclerView) quality_layout.findViewById(R.id.rv_wp_elements);

        //Iteramos todos los routeStop existentes
        GCRouteStop prev = null;
        // Stops are added from the raw stop list. The first stop is added if it has any issue
        // level. Every later stop is added only if it has an issue and differs from the stop just
        // before it in both level and type. For example, (L1,T1),(L2,T1) adds only the first stop,
        // while (L1,T1),(L2,T2) adds both.
        for(GCRouteStop stop : mCurrentRoute.getRouteStopsRaw())
        {
            if(prev == null)
            {
                //mirar si el tipo es un problema y, si lo es, lo añadimos
                if (stop.getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel)
                {
                    mListHazards.add(stop);
                }
            }
            else
            {
                //si es un problema, comprobar su nivel e issuetype respecto al anterior
                if (stop.getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel
                        && stop.getIssueLevel() != prev.getIssueLevel() && stop.getIssueType() != prev.getIssueType())
                {
                    //añadir a la lista
                    mListHazards.add(stop);
                }
            }
            //se pasa el elemento actual
            prev = stop;
        }

        // The layout manager is also kept in mREList_lm.
        rulerSettings.setLayoutManager(mREList_lm = new LinearLayoutManager(getContext()));
        rulerSettings.setAdapter(new HazardAdapter(mListHazards));

        return quality_layout;
    }

    //==================================================================================
    // On Stop
    //==================================================================================
    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }
    //==================================================================================
    // Private utilities
    //==================================================================================

    /**
     * Método que cierra el fragmento.
     */
    private void closeMyFragment()
    {
        // Pasar el resultado al fragmento padre
        Bundle result = new Bundle();
        result.putBoolean(EXTRA_QUALITY, true);
        // The parent must listen on this same request key and read EXTRA_QUALITY to see that the
        // quality view closed.
        getParentFragmentManager().setFragmentResult("com.ixvimex.EditFragment", result);


        // Cerrar
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        // The result is posted before the removal and the pop, so it is set while the fragment is
        // still attached.
        getActivity().getSupportFragmentManager().popBackStack();

    }

    //==================================================================================
    // Adapter
    //==================================================================================

    public class HazardAdapter extends RecyclerView.Adapter<HazardViewHolder>
    {
        // Lista que almacena todos los datos
        private List<GCRouteStop> mListHazards;

        //Constructor del adapter
        public HazardAdapter(List<GCRouteStop> listHazards)
        {

            // The adapter keeps the fragment's list by reference, so both share the same hazards.
            mListHazards = listHazards;

        }

        //Devuelve la vista y su objeto contenedor
        @Override
        public HazardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            try
            {
                // Inflate the layout for a single item

                View view = LayoutInflater.from(getContext()).inflate(R.layout.re_cell_item, parent, false);
                return new HazardViewHolder(view);

            }
            catch (Exception exc)
            {
                // Log the exception and rethrow it
                Log.e("RecyclerView", "Error inflating binding: " + exc.getMessage(), exc);
                // Rethrowing without a throws clause compiles because the try body throws no
                // checked exceptions. The failure is logged and still propagates.
                throw exc;

            }


        }

        @Override
        public void onBindViewHolder(HazardViewHolder holder, int position)
        {
            // position indexes the adapter's list, which is the one getItemCount sizes.
            holder.bind(mListHazards.get(position), position);
        }


        @Override
        public int getItemCount()
        {
            return mListHazards.size();
        }


    }

    //==================================================================================
    // Holder
    //==================================================================================

    /**
     * Clase que contiene los diferentes views de un item
     */
    public static class HazardViewHolder extends RecyclerView.ViewHolder
    {

        // Contenedor de la información de una cell.
        private TableRow mtableRaw;
        // Texto de descripción, se esconde
        private TextView tv_tohide;
        //Información, se esconde
        private LinearLayout ll_toHide;
        //Vista del icono del problema
        private ImageView iv_hazard;
        //Vista de la información de estimación de tiempo
        private TextView tv_eta;
        //Vista de la información de la distancia
        private TextView tv_distance;
        //Vista de la información del elemento
        private TextView tv_descrption;
        //TableRow que contiene toda la información
        private TableRow tr_dataElement;

        // Lista que almacena todos los datos
        private List<GCRouteStop> mListHazards = new ArrayList<GCRouteStop>();

        private SharedPreferences mPrefs;

        //Stop actual
        private GCRouteStop mCurrenthazard;
        //Constructor del viewHolder implementando su lógica
        public HazardViewHolder(View itemView) {
            super(itemView);

            // Encontrar componentes de la vista
            mtableRaw = (TableRow) itemView.findViewById(R.id.tr_wp_elem);
            tv_tohide = (TextView) itemView.findViewById(R.id.tv_re_elem_description);
            ll_toHide = (LinearLayout) itemView.findViewById(R.id.ll_re_elem_info);
            iv_hazard = (ImageView) itemView.findViewById(R.id.ib_re_elem_icon);
            tv_eta = (TextView) itemView.findViewById(R.id.tv_re_elem_eta);
            tv_distance = (TextView) itemView.findViewById(R.id.tv_re_elem_distance);
            tv_descrption = (TextView) itemView.findViewById(R.id.tv_re_elem_name);
            tr_dataElement = (TableRow) itemView.findViewById(R.id.tr_re_elem);

            // Applies the same filter as onCreateView to the route that is current when the holder
            // is built.
            GCRouteStop prev = null;
            for(GCRouteStop stop : RouteManager.get().getCurrentRoute().getRouteStopsRaw())
            {
                if(prev == null)
                {
                    //mirar si el tipo es un problema y, si lo es, lo añadimos
                    if (stop.getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel)
                    {
                        mListHazards.add(stop);
                    }
                }
                else
                {
                    //si es un problema, comprobar su nivel e issuetype respecto al anterior
                    if (stop.getIssueLevel() != GCRouteStop.StopIssueLevel.NoIssueLevel
                            && stop.getIssueLevel() !=  prev.getIssueLevel() && stop.getIssueType() != prev.getIssueType())
                    {
                        //añadir a la lista
                        mListHazards.add(stop);
                    }
                }
                //se pasa el elemento actual
                prev = stop;
            }

            // Listeners read mCurrenthazard when clicked, not when created, so a recycled holder
            // centers on whatever stop was bound last.
            tr_dataElement.setOnClickListener(view -> centerHazard(this.mCurrenthazard));

            mtableRaw.setOnClickListener(view -> centerHazard(this.mCurrenthazard));

            iv_hazard.setOnClickListener(view -> centerHazard(this.mCurrenthazard));

            tv_descrption.setOnClickListener(view -> centerHazard(this.mCurrenthazard));

            // The row and the info views are hidden, which leaves only the icon and the name
            // visible.
            customizeView();

            // Loaded after customizeView has run on the views.
            mPrefs = ApplicationContextProvider.getContext().getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);

        }

        //Método que renderiza los datos
        public void bind(GCRouteStop stop, int position)
        {
            // This must be set before any click, because centerHazard dereferences it.
            mCurrenthazard = stop;

            //Sacar distancia al primer stop de la ruta
            double distancia = stop.getPosition().distanceTo(RouteManager.get().getCurrentRoute().getRouteStopsRaw().get(0).getPosition());
            // The ETA is distance divided by route speed, so 1500 at speed 5 gives 300. A speed of
            // 0 gives Infinity, which the long cast turns into Long.MAX_VALUE. If both values are
            // 0 the result is NaN, which casts to 0.
            double eta = distancia/RouteManager.get().getCurrentRoute().getSpeed() ;
            //Formateamos los datos para darle el estilo correcto
            tv_distance.setText(Utility.spannableStringForUnits(Utility.distanceString(distancia, true), ApplicationContextProvider.getContext()));
            // The cast to long drops any fractional part of eta.
            tv_eta.setText(Utility.spannableStringForTimeString(Utility.elapsedTimeString((long)eta), ApplicationContextProvider.getContext()));
            tv_descrption.setText(stop.getTitleIssueLevel(ApplicationContextProvider.getContext()));

        }

        private void centerHazard(GCRouteStop point)
        {

            //Movemos el mapa a la posición del punto recibido
            RouteManager.get().getMapView().setMapCenter(point.getPosition(), false);
            // The center jumps without animation and only the zoom to level 15 is animated.
            RouteManager.get().getMapView().setMapZoom(15, true);
            // mEditCallActivity is compared with null first, so a null value is not unboxed.
            if(UserDataListFragment.mEditCallActivity != null && UserDataListFragment.mEditCallActivity == true)
            {
                Intent intent = new Intent("Gec_Event_EditViewClosed");
                LocalBroadcastManager.getInstance(ApplicationContextProvider.getContext()).sendBroadcast(intent);
            }

        }

        //Método que customiza los views para darle el estilo y formato correcto
        private void customizeView()
        {
            //Escondemos el tableRaw
            mtableRaw.setVisibility(View.GONE);
            //Escondemos el texto de descripción
            tv_tohide.setVisibility(View.GONE);
            //Escondemos el linearLayout que tiene la información
            ll_toHide.setVisibility(View.GONE);
            //Le damos un icono de exclamación
            iv_hazard.setBackground(ApplicationContextProvider.getContext().getDrawable(R.drawable.triangle_exclamation));

            //Obtener la densidad de píxeles de la pantalla
            float density = ApplicationContextProvider.getContext().getResources().getDisplayMetrics().density;
            //Obtenemos los parámetros del iv
            ViewGroup.LayoutParams layoutParams = iv_hazard.getLayoutParams();
            //Cambiamos los parámetros de altura y anchura que son en DP a píxeles
            layoutParams.width = (int) (30 * density + 0.5f); // Add 0.5f for rounding
            // Converts dp to pixels with rounding. At density 2.0, 30dp becomes 60.5, cast to 60.
            // At density 1.5, 23dp becomes 35.
            layoutParams.height = (int) (23 * density + 0.5f); // Add 0.5f for rounding
            ImageView imageView = iv_hazard;
            //Aplicamos los cambios
            imageView.setLayoutParams(layoutParams);
        }


    }
}
