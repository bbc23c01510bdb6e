package su.zenlebex.client258_XanDriver.service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client258_XanDriver.model.Region;

@RunWith(RobolectricTestRunner.class)
public class RegionsCallbackTest {
    final ServicePeer peer;
    final List<String> names = new CopyOnWriteArrayList<>();

    public RegionsCallbackTest() throws Exception {
        peer = new ServicePeer();
    }

    @After
    public void close() throws Exception {
        peer.close();
    }

    @Test
    public void regionsCallbackGetsTheRgnslstRegions() throws Exception {
        ISkatService service = peer.login("$RGNSLST;1,Center;2,North");
        ServicePeer.await(() -> {
            try {
                return service.getRegions() != null && !service.getRegions().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        service.registerArticleListener(new RegionsCallback.Stub() {
            public void onRegionsLoaded(List<Region> regions) { for (Region r : regions) names.add(r.id + "," + r.name); }
            public void onRegionSelected(int regionId, int position) {}
            public void onRegionRemoved(int regionId) {}
            public void onRegionMoved(int regionId, int carsCount, int freeOrdersCount) {}
            public void onRegionChanged(int regionId, int freeOrdersCount) {}
            public void onRegionsCleared() {}
            public void onRegionUpdated(int regionId, int carsCount) {}
        });
        ServicePeer.await(() -> names.equals(List.of("1,Center", "2,North")));
    }
}
