// One record per input file, read by GamePlayMapper.
namespace java com.zaldevel.schema

struct LocationID {
  1: i64 location_id
}

struct Game {
  1: string name
}

struct GamePlayEdge {
  1: LocationID location
  2: Game game
}

struct Location {
  1: string city
  2: string country
}

union LocationPropertyValue {
  1: string location_name
  2: Location location
}

struct LocationProperty {
  1: LocationID id
  2: LocationPropertyValue property
}

union DataUnit {
  1: GamePlayEdge game_play
  2: LocationProperty location_property
}

struct Pedigree {
  // yyyy-mm-dd hh:mm:ss
  1: string timestamp
}

struct Data {
  1: Pedigree pedigree
  2: DataUnit dataunit
}
