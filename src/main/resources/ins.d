~bStar Defence~d
Enemies walk the path across the map. Stop them before they leave it: each one that gets away costs health, and at 0 health the game is over.
~bMoving~d
The arrow keys (or 2, 4, 6, 8) move the cursor over the map.
~bBuilding~d
Press fire on a free place beside the path to build. Left and right choose the tower, fire builds it. A power plant makes power; every other tower uses some. Towers cost money, which you earn by destroying enemies.
~bTowers~d
Press fire on a tower to upgrade it (right) or sell it (left) for three quarters of its price. Cannons hit ground enemies, missiles hit flying ones, the others hit both.
~bBetween waves~d
Buy health and rating with your money. A higher rating unlocks new towers.
~bKeys~d
0 shows your statistics. The right soft key pauses the game.